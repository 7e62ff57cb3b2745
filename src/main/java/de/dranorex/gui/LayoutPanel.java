package de.dranorex.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Fixed-slot horizontal container; its children are laid out only once all numChildren slots are
 * filled.
 */
public class LayoutPanel extends Widget {

	//~ Constructors ///////////////////////////////////////////////////////////

	/**
	 * Creates a new LayoutPanel object.
	 */
	public LayoutPanel( int width, int height, int bgColor, int numChildren ) {
		super( bgColor );

		// autoHeight follows height == -1 (the height is then taken from the
		// content), and fullWidth follows width == -1 (the width is then the screen width).
		autoHeight = ( height == -1 );
		fullWidth = ( width == -1 );

		children = new Widget[ numChildren ];
		childModes = new int[ numChildren ];
		childAlignments = new int[ numChildren ];

		// children are vertically centered by default
		for ( int i = 0; i < numChildren; i++ ) {
			childAlignments[ i ] = 2;
		}

		super.setHeight( autoHeight ? 0 : height );
		super.setWidth( fullWidth ? Form.screenWidth : width );
		setFocused( true );
	} // end of LayoutPanel(int, int, int, int)

	/**
	 * Creates a new LayoutPanel object.
	 *
	 * @param numChildren number of child slots
	 */
	public LayoutPanel( int numChildren ) {
		this( -1, -1, -1, numChildren );
	} // end of LayoutPanel(int)

	//~ Methods ////////////////////////////////////////////////////////////////

	/**
	 * Adds a feature to the Child attribute of the LayoutPanel object
	 *
	 * @param child The feature to be added to the Child attribute
	 * @param mode The feature to be added to the Child attribute
	 */
	public void addChild( Widget child, int mode ) {
		// Adding more than numChildren children throws ArrayIndexOutOfBoundsException.
		children[ childCount ] = child;
		childModes[ childCount++ ] = mode;

		// Laying out before all slots are filled would dereference null slots.
		if ( childCount == children.length ) {
			layoutChildren( children, childModes, availableWidth(), getHeight() - 1, childAlignments );
		} // end of if

		if ( autoHeight && ( childCount == children.length ) ) {
			super.setHeight( contentHeight() );
		} // end of if

		// focus
		if ( !children[ selected ].isFocused() && child.isFocused() ) {
			selected = childCount - 1;
		} // end

		if ( child.isFocused() ) {
			setFocused( true );
		} // end of if
	} // end of addChild(Widget, int)

	public void addChild( Widget child, int mode, int alignment ) {
		children[ childCount ] = child;
		childAlignments[ childCount ] = alignment;
		childModes[ childCount++ ] = mode;

		if ( childCount == children.length ) {
			layoutChildren( children, childModes, availableWidth(), getHeight() - 1, childAlignments );
		} // end of if

		if ( autoHeight && ( childCount == children.length ) ) {
			super.setHeight( contentHeight() );
		} // end of if

		// focus
		if ( !children[ selected ].isFocused() && child.isFocused() ) {
			selected = childCount - 1;
		} // end

		if ( child.isFocused() ) {
			setFocused( true );
		} // end of if
	} // end of addChild(Widget, int, int)

	/**
	 * Lays out the children horizontally (modes: 1 left, 2 centered, 3 right) and
	 * aligns them vertically (alignments: 1 top, 2 centered, otherwise bottom).
	 */
	public static void layoutChildren( Widget[] children, int[] modes, int width, int height,
			int[] alignments ) {
		// -1000 marks a position that has not been resolved yet.
		int[] xLayout = new int[ children.length ];

		for ( int i = 0; i < xLayout.length; i++ ) {
			xLayout[ i ] = -1000;
		} // end of for

		boolean xLayoutCompleted = false;
		boolean resolved = true;

		// Repeats until every position resolves. Each child is anchored to a resolved neighbour;
		// when a pass resolves none (two centred children side by side, a right child before a
		// left one, or a mode outside 1 to 3), the first open child is placed left, after its
		// neighbour.
		while ( xLayoutCompleted == false ) {
			xLayoutCompleted = true;
			boolean stuck = !resolved;
			resolved = false;

			for ( int i = 0; i < xLayout.length; i++ ) {
				int leftUnallocated = ( ( i > 0 ) ? xLayout[ i - 1 ] : 0 );
				int leftUnallocatedWidth = ( ( i > 0 ) ? children[ i - 1 ].getWidth() : 0 );

				int rightUnallocated = ( ( i < ( xLayout.length - 1 ) ) ? xLayout[ i + 1 ]
						: width );

				if ( xLayout[ i ] == -1000 ) {
					if ( ( ( modes[ i ] == 1 ) || stuck ) && ( leftUnallocated != -1000 ) ) {
						xLayout[ i ] = leftUnallocated + leftUnallocatedWidth;
						stuck = false;
					} // end of if

					if ( ( modes[ i ] == 3 ) && ( rightUnallocated != -1000 ) ) {
						xLayout[ i ] = rightUnallocated - children[ i ].getWidth();
					} // end of if

					if ( ( modes[ i ] == 2 )
							&& ( leftUnallocated != -1000 ) && ( rightUnallocated != -1000 ) ) {
						xLayout[ i ] = leftUnallocated
								+ leftUnallocatedWidth
								+ ( ( ( rightUnallocated - leftUnallocated
										- children[ i ].getWidth() - leftUnallocatedWidth ) / 2 ) );
					} // end of if

					// Set even when this pass assigned a position, so one extra pass always
					// confirms completion.
					xLayoutCompleted = false;
					resolved |= ( xLayout[ i ] != -1000 );
				} // end of if
			} // end of for
		} // end of while

		for ( int i = 0; i < xLayout.length; i++ ) {
			// The x offset is stored as padding and the y offset as margin; paint adds both.
			children[ i ].setPadding( xLayout[ i ] );
			// Default vertical centring within the height.
			children[ i ].setMargin( ( height - children[ i ].getHeight() ) / 2 );
		} // end of for

		if ( alignments == null ) {
			return;
		} // end of if

		// align at top
		int maxHeight = 0;
		Widget maxWidget = null;

		for ( int i = 0; i < children.length; i++ ) {
			if ( children[ i ].getHeight() > maxHeight ) {
				maxHeight = children[ i ].getHeight();
				maxWidget = children[ i ];
			} // end of if
		} // end of for

		for ( int i = 0; i < children.length; i++ ) {
			// childMargin
			int childMargin = children[ i ].getMargin();

			if ( alignments[ i ] == 1 ) {
				if ( children.length > 1 ) {
					// Top alignment copies the tallest child's margin, so the tops line up.
					children[ i ].setMargin( maxWidget.getMargin() );
				} else {
					children[ i ].setMargin( 0 );
				}
			} // end of if (alignments[i] == 1)
			else {
				if ( alignments[ i ] != 2 ) {
					int childHeight = children[ i ].getHeight();
					int tallestHeight = maxWidget.getHeight();
					children[ i ].setMargin( maxWidget.getMargin() );
					// Bottom alignment: the tallest child's margin plus the height difference, so
					// the bottoms line up.
					children[ i ].setMargin( children[ i ].getMargin() + tallestHeight - childHeight );
				} // end of if (alignments[i] != 2)
			}
		} // end of for
	} // end of layoutChildren(Widget[], int[], int, int, int[])

	/**
	 * Gets the availableWidth attribute of the LayoutPanel object
	 *
	 * @return The availableWidth value
	 */
	protected int availableWidth() {
		// Subtracts 2 for a one-pixel border on each side.
		return ( getBorderColor() == -1 ) ? getWidth() : ( getWidth() - 2 );
	} // end of availableWidth()

	public int contentHeight() {
		int maxX = 0;

		if ( children.length > 0 ) {
			// Stops at the first empty slot.
			for ( int x = 0; ( x < children.length ) && ( children[ x ] != null ); x++ ) {
				if ( ( children[ x ].getMargin() + children[ x ].getHeight() ) > maxX ) {
					maxX = children[ x ].getMargin() + children[ x ].getHeight();
				} // end of if
			} // end of for
		} // end of if

		return maxX;
	} // end of contentHeight()

	public void paint( Form form, Graphics g, int x, int y, boolean selected ) {
		if ( form.getFocused() == this ) {
			super.paint( form, g, x, y, true );
		} // end of if
		else {
			super.paint( form, g, x, y, selected );
		} // end of else

		if ( cyclic ) {
			form.addFocusContainer( this );
		} // end of if

		// Re-laid out on every paint, so size changes of children appear without an explicit
		// relayout.
		layoutChildren( children, childModes, availableWidth(), getHeight() - 1, childAlignments );

		if ( ( children[ 0 ] instanceof Button ) || ( childModes[ 0 ] != 1 ) ) {
		} else {
			children[ 0 ].setPadding( children[ 0 ].getPadding() );
		}

		for ( int i = 0; i < children.length; i++ ) {
			// In cyclic mode the selection is always shown, even when the panel is unfocused.
			boolean childSelected = ( ( isFocused() & selected ) && ( i == this.selected ) )
					|| ( cyclic && ( i == this.selected ) );

			children[ i ].paint( form, g, x + children[ i ].getPadding(), y + children[ i ].getMargin(), childSelected );
		} // end of for
	} // end of paint(Form, Graphics, int, int, boolean)

	public void notifyListener( Widget emitter ) {
		if ( hasListener() ) {
			super.notifyListener( emitter );
		} // end of if
		else {
			// Without its own listener, the event goes to the selected child as the emitter.
			children[ selected ].notifyListener( children[ selected ] );
		} // end of else
	} // end of notifyListener(Widget)

	/**
	 * Gets the child attribute of the LayoutPanel object
	 *
	 * @param i index of the child
	 * @return The child value
	 */
	public Widget getChild( int i ) {
		return children[ i ];
	} // end of getChild(int)

	public void replaceChild( final Widget newChild, final int idx ) {
		Widget oldChild = children[ idx ];
		children[ idx ] = newChild;

		// The same height needs only a repaint; a changed height needs a full redraw.
		if ( oldChild.getHeight() == newChild.getHeight() ) {
			refresh();
		} else {
			redraw();
		}
	} // end of replaceChild(final Widget newChild, final int idx)

	public boolean containsChild( Widget child ) {
		for ( int i = 0; i < children.length; i++ ) {
			if ( children[ i ] == child ) {
				return true;
			} // end of if
		} // end of for

		return false;
	} // end of containsChild(Widget)

	/**
	 * Sets the selected attribute of the LayoutPanel object
	 *
	 * @param selected The new selected value
	 */
	public void setSelected( int selected ) {
		if ( ( selected >= 0 ) && ( selected < children.length ) ) {
			this.selected = selected;
			refresh();
		} // end of if
	} // end of setSelected(int)

	/**
	 * Gets the height attribute of the LayoutPanel object
	 *
	 * @return The height value
	 */
	public int getHeight() {
		// adapt laypanel size to fit children
		return autoHeight ? contentHeight() : super.getHeight();
	} // end of getHeight()

	/**
	 * Returns the index of the currently selected child
	 *
	 * @return The selected value
	 */
	public int getSelected() {
		return selected;
	} // end of getSelected()

	void hitTestFocus( int offsetX, int offsetY ) {
		for ( int i = 0; i < children.length; i++ ) {
			// Hit-testing uses each child's left edge from the last paint, where the layout
			// padding placed it. A boundary point matches the left child.
			int childX = children[ i ].getLeft();

			if ( ( childX <= offsetX ) && ( offsetX <= ( childX + children[ i ].getWidth() ) ) ) {
				notifyListener( this );

				return;
			} // end of if
		} // end of for
	} // end of hitTestFocus(int, int)

	public void selectAt( int offsetX, int offsetY ) {
		for ( int i = 0; i < children.length; i++ ) {
			int childX = children[ i ].getLeft();

			if ( ( childX <= offsetX ) && ( offsetX <= ( childX + children[ i ].getWidth() ) ) ) {
				selected = i;
				refresh();

				return;
			} // end of if
		} // end of for
	} // end of selectAt(int, int)

	public Widget getSelectedChild() {
		try {
			return children[ getSelected() ];
		} // end of try
		catch ( Exception e ) {
			return null;
		} // end of catch
	}

	public int mapValue( int key ) {
		// The key is offered to the selected child first; bit 2 of the result means the key was
		// consumed.
		int returnVal = ( children[ selected ].isFocused() ) ? children[ selected ].mapValue( key )
				: 0;

		// (1) if the item had the focus and reacted, return
		if ( ( returnVal & 2 ) > 0 ) {
			return returnVal;
		}

		// (2) if we are cyclic and the key was up or down, restore the previously selected item
		if ( cyclic && ( ( key == Canvas.UP ) || ( key == Canvas.DOWN ) ) ) {
			selected = previousIndex;

			return 0;
		} // end of if

		// (3) if we can move up/left and the key was an up/left key, move to item above
		if ( ( key == Canvas.LEFT ) || ( key == Canvas.UP ) ) {
			if ( selected <= 0 ) {
				return 0;
			} // end of if

			for ( int i = ( selected - 1 ); i >= 0; i-- ) {
				if ( children[ i ].isFocused() ) {
					selected = i;
					refresh();

					return 2;
				} // end of if
			} // end of for
		} // end of if

		// (4) if we can move down/right and the key was an down/right key, move to item below
		if ( ( key == Canvas.RIGHT ) || ( key == Canvas.DOWN ) ) {
			if ( selected >= ( children.length - 1 ) ) {
				return 0;
			} // end of if

			for ( int i = ( selected + 1 ); i < children.length; i++ ) {
				if ( children[ i ].isFocused() ) {
					selected = i;
					refresh();

					return 2;
				} // end of if
			} // end of for
		} // end of if

		return 0;
	} // end of mapValue(int)

	public boolean isCyclic() {
		return cyclic;
	}

	public void setCyclic( boolean cyclic ) {
		this.cyclic = cyclic;
	} // end of setCyclic(boolean)

	//*******************
	//
	// INSTANCE VARIABLES
	//*******************
	private Widget[] children;
	private int[] childModes;
	private int[] childAlignments;
	private int selected;
	private int childCount;
	private boolean autoHeight;
	private boolean fullWidth;
	private boolean scrollable = false;
	private boolean cyclic; // listmode

	private int previousIndex;

	public void setHeight( int height ) {
		super.setHeight( height );
	}
}
