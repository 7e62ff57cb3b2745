/*
 * Stacks LayoutPanel children vertically inside a Widget, painting each one below the previous
 * one. When created with a width or height of -1, it sizes itself from its children. A non-passive
 * container sends game actions and listener notifications to its focused child first; if the child
 * does not report the action as handled, UP and DOWN move focus through the children. setClip
 * fixes the size so that adding children no longer recomputes it, and paint then clips to that
 * area and draws a black line along its bottom edge.
 */
package de.dranorex.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Container extends Widget {

    private boolean clipped = false;
    private int clipWidth = 0;
    private int clipHeight = 0;
    /**
     * Every element must be a LayoutPanel, because mapValue, paint and notifyListener cast each
     * element to that type.
     */
    private final Vector children;
    private final boolean autoHeight;
    private final boolean autoWidth;
    /**
     * Index into children of the child that receives keys and notifications and is painted as
     * focused; mapValue keeps it within 0 to size-1.
     */
    private int focusIndex;
    public boolean visible2 = false;
    /**
     * While true, mapValue returns 0 and notifyListener reaches only this container's own
     * listener, so children never see keys.
     */
    public boolean passive = true;
    /**
     * -1 means each child's own margin separates it from the next one in paint; any other value
     * replaces that margin.
     */
    private int itemSpacing = -1;
    public int outlineMode = -1;
    public int focusState = 0;
    public int outlineColor = -1;

    public Container(int width, int height, int bgColor) {
        super(bgColor);
        children = new Vector();
        // A size of -1 means auto: that dimension starts at 0, and computeHeight and computeWidth
        // derive it from the children as they are added.
        autoHeight = (height == -1);
        autoWidth = (width == -1);
        setHeight(autoHeight ? 0 : height);
        setWidth(autoWidth ? 0 : width);
        setFocused(true);
    }

    public int mapValue(int gameAction) {
        if (passive) {
            return 0;
        }
        refresh();
        // The focused child sees the action first, so at least one child must exist.
        int b = ((LayoutPanel) children.elementAt(focusIndex)).mapValue(gameAction);
        // bit 2 marks a change handled by the child
        if ((b & 2) > 0) {
            return b;
        }
        // Focus moves only for actions the child left unhandled, and it stops at the ends without
        // wrapping: with 3 children and focusIndex 2, DOWN returns 0.
        if ((gameAction == Canvas.DOWN) && (focusIndex < children.size() - 1)) {
            focusIndex++;
            return 2;
        }
        if ((gameAction == Canvas.UP) && (focusIndex > 0)) {
            focusIndex--;
            return 2;
        }
        return 0;
    }

    public void paint(Form display, Graphics g, int x, int y, boolean focused) {
        if (clipped) {
            g.setClip(x, y, clipWidth, clipHeight);
        }
        super.paint(display, g, x, y, focused);
        int bx = x;
        int by = y;
        if ((passive) && (focused)) {
            if ((outlineColor != -1) && (focusState == 0)) {
                super.paint(display, g, x, y, focused);
            }
        } else {
            if ((outlineMode != -1) && (focusState == 1)) {
            }
            if ((outlineMode != -1) && (focusState == 0)) {
                g.setColor(outlineColor);
                // The outline is one pixel smaller than the size because drawRect covers width+1
                // by height+1 pixels.
                g.drawRect(bx, by, computeWidth() - 1, getHeight() - 1);
            }
        }
        if (clipped) {
            int c = g.getColor();
            g.setColor(0, 0, 0);
            g.drawLine(x, y + clipHeight - 1, x + clipWidth, y + clipHeight - 1);
            g.setColor(c);
        }
        for (int i = 0; i < children.size(); i++) {
            LayoutPanel item = (LayoutPanel) children.elementAt(i);

            // Every child is drawn at the same x, each one lower by the previous child's height
            // plus its margin or itemSpacing; only the child at focusIndex is told it is focused,
            // and only while this container is focused too.
            item.paint(display, g, x, y, isFocused() && focused && (i == focusIndex));
            if (itemSpacing == -1) {
                y += item.getHeight() + item.getMargin();
            } else {
                y += item.getHeight() + itemSpacing;
            }
        }
    }

    public void addChild(LayoutPanel c) {
        children.addElement(c);
        // A clipped container keeps the size passed to setClip.
        if (!clipped) {
            setHeight(computeHeight());
            setWidth(computeWidth());
        }
    }

    public void setClip(boolean status, int width, int height) {
        clipped = status;
        clipWidth = width;
        clipHeight = height;
        // The size is set to the given width and height even when status is false.
        setWidth(clipWidth);
        setHeight(clipHeight);
    }

    public void notifyListener(Widget c) {
        if (passive) {
            if (hasListener()) {
                super.notifyListener(c);
            }
            return;
        }
        ((LayoutPanel) children.elementAt(focusIndex)).notifyListener(((LayoutPanel) children.elementAt(focusIndex)));
    }

    public int getChildCount() {
        return children.size();
    }

    public LayoutPanel getChild(int index) {
        return (LayoutPanel) children.elementAt(index);
    }

    public int getFocusIndex() {
        return focusIndex;
    }

    protected void setFocusIndex(int index) {
        focusIndex = index;
    }

    private int computeHeight() {
        if (!autoHeight) {
            return getHeight();
        }
        int h = 0;
        LayoutPanel item = null;
        for (int i = 0; i < children.size(); i++) {
            item = (LayoutPanel) children.elementAt(i);
            h += item.getHeight() + item.getMargin();
        }
        // Sums each child's height plus margin, then adds 2: two children of height 10 and margin
        // 1 give 24.
        h += 2;
        item = null;
        return h;
    }

    /**
     * Takes the widest child width plus that child's padding: widths 40 and 55 with padding 2 give
     * 57.
     */
    private int computeWidth() {
        if (!autoWidth) {
            return getWidth();
        }
        int w = 0;
        LayoutPanel item = null;
        for (int i = 0; i < children.size(); i++) {
            item = (LayoutPanel) children.elementAt(i);
            int tw = item.getWidth() + item.getPadding();
            if (tw > w) {
                w = tw;
            }
        }
        item = null;
        return w;
    }
}
