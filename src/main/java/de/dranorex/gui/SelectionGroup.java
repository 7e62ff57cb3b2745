/*
 * A single-choice list in which each child is a row whose slot 0 shows the on image when that row
 * is selected and the off image otherwise. setFocusIndex swaps the images and records the
 * selection. mapValue reaches it for action 8, and selectAtPoint reaches it for a tap, which also
 * notifies the listener.
 */
package de.dranorex.gui;

/**
 * The SelectionGroup provides a single selection list with images displayed in
 * checked and unchecked states. This only allows one item in the group to be
 * selected.
 *
 */
public final class SelectionGroup extends Container {

     private ImageWidget onImage;
     private ImageWidget offImage;
     private int selectedIndex;

     public SelectionGroup(int width, int height, int bgColor, ImageWidget onImage, ImageWidget offImage) {
	  super(width, height, bgColor);
	  this.onImage = onImage;
	  this.offImage = offImage;
     }

     public void setFocusIndex(int value) {
	  super.setFocusIndex(value);

	  getChild(value).replaceChild(onImage, 0);
	  for (int i = 0; i < getChildCount(); i++) {
	      if (i != value) {
		getChild(i).replaceChild(offImage, 0);
	      }
	  }
	  selectedIndex = value;
      }

      public int mapValue(int action) {
	  System.out.println("action=" + action);
	  if (action == 8) {
	      this.setFocusIndex(this.getFocusIndex());
	      System.out.println("set select=" + getFocusIndex());
	      return 2;
	  } else {
	      return super.mapValue(action);
	  }
      }

      public void selectAtPoint(int xPosition, int yPosition) {
	LayoutPanel indexedChild;
	int height = 0;
	int top = this.getTop();
	int childCount = this.getChildCount();

	// Rows stack down from the group's top by their heights. With 20-pixel rows, a tap at top + 25
	// selects index 1, while a tap above or below every row selects nothing.
	for (int childIndex = 0; childIndex < childCount; childIndex++) {
	    indexedChild = this.getChild(childIndex);
	    height = indexedChild.getHeight();
	    if (top <= yPosition) {
		if ((top + height) > yPosition) {

		  this.setFocusIndex(childIndex);
		  this.notifyListener(this);
		  break;
		}
	    }
	    top += height;
	}
    }
}
