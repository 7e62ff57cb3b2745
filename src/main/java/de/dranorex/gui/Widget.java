/*
 * Base of the widgets: it holds size, position, colors, border and gradient settings, flags, a
 * focus listener and an index mapper. Its paint draws the background and border before subclasses
 * draw their content. paint also records the form and the position it drew at, which refresh,
 * redraw and fitsWithin use later, so those only give results after a first paint. A color of -1
 * means none and turns the matching fill or border off. The paint argument chooses between the
 * focused look (focus colors, highlight, focus style and side) and the normal one.
 */
package de.dranorex.gui;

import javax.microedition.lcdui.Graphics;

import de.dranorex.event.ComponentFocusListener;
import de.dranorex.event.IndexMapper;
import de.dranorex.misc.GraphicsHelper;

/**
 * Base class for user interface widgets.
 *
 * This class provides common functionality like painting of backgrounds,
 * borders and gradients, sizing, margins, padding and event-listener
 * management.
 */
public abstract class Widget {

    /** When set, every widget reports itself as enabled */
    public static boolean debugMode;

    /**
     * Style 1 draws rounded shapes and style 2 square ones. The side picks the edge paintBorder
     * draws: 0 top, 1 bottom, 2 left, 3 right, 4 all. paintMode records what paint draws: 10
     * nothing, 11 fill and border, 12 fill only, 13 border only.
     */
    private short
            borderStyle = 2,
            borderSide = 4,
            focusBorderSide = 4,
            focusBorderStyle = 2,
            paintMode
    ;

    /**
     * Arc sizes are in pixels for the rounded style, and the same value is passed for both arc
     * dimensions of a corner. Colors default to -1, which means none.
     */
    private int
            arcWidth = 20,
            arcHeight = 20,
            roundness = 20,
            focusArcWidth = 20,
            focusArcHeight = 20,
            focusRoundness = 20,
            highlightColor = -1,
            highlightEndColor = -1,
            gradientColor = -1,
            gradientEndColor = -1
    ;

    /**
     * The highlight gradient replaces the focused fill and the gradient replaces the unfocused
     * one; each takes effect only once its setter turns its flag on.
     */
    private boolean
            hasHighlight = false,
            hasGradient = false
    ;

    private int
            highlightStyle = -1,
            gradientStyle = -1
    ;

    public int tabIndex = -1;
    /**
     * Hides the widget in paint just as visible = false does, but getHeight still reports the
     * stored height.
     */
    public boolean hidden;

    private int
            padding = 0,
            margin = 0
    ;

    private ComponentFocusListener
           listener;
    private IndexMapper
            mapper;

    private boolean
            enabled = true,
            focused = false,
            visible = true
    ;

    /**
     * left and top are where the last paint drew the widget. value is a free integer slot, for
     * example a Button's index.
     */
    private int
            borderColor = -1,
            focusBorderColor = -1,
            backgroundColor = -1,
            focusBackgroundColor = -1,
            height,
            width,
            left,
            top,
            value
    ;

    private String
            text;

    private Object
            userData = null;

    /**
     * Set by each visible paint; refresh and redraw do nothing while it is null.
     */
    public Form
            form;

    private boolean
            checked,
            pressed
    ;

    /**
     * A background of -1 leaves the area unfilled.
     */
    protected Widget(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    protected Widget(int backgroundColor, int focusBackgroundColor) {
        this.backgroundColor = backgroundColor;
        this.focusBackgroundColor = focusBackgroundColor;
    }

    public final void setVisible(boolean value) {
        visible = value;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setMargin(int margin) {
         this.margin = margin;
    }

    public final int getMargin() {
        return margin;
    }

    public void setPadding(int padding) {
         this.padding = padding;
    }

    public int getPadding() {
        return padding;
    }

    public final int getValue() {
        return value;
    }

    public final void setValue(int value) {
        this.value = value;
    }

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public void setBackgroundColor(int backgroundColor) {
         this.backgroundColor = backgroundColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setFocusBackgroundColor(int focusBackgroundColor) {
         this.focusBackgroundColor = focusBackgroundColor;
    }

    public void setBorderColor(int borderColor) {
         this.borderColor = borderColor;
    }

    public final int getBorderColor() {
         return borderColor;
    }

    public void setFocused(boolean state) {
        focused = state;
    }

    public final boolean isFocused() {
        return focused;
    }

    public final void setEnabled(boolean state) {
        enabled = state;
    }

    public final boolean isEnabled() {
        // The debug switch overrides the stored flag without changing it.
        return debugMode ? true : enabled;
    }

    public final void setListener(ComponentFocusListener componentFocusListener) {
        // Registering a listener also sets the focus flag, so isFocused returns true from then on.
        focused = true;
        listener = componentFocusListener;
    }

    public void notifyListener(Widget widget) {
        if (listener != null) {
            // Exceptions from the listener are caught and dropped, so the caller's event handling
            // carries on.
            try {
                listener.onFocus(widget);
            } catch (Exception e) {
            }
        }
    }

    public int mapValue(int value) {
        // Without a mapper every action maps to 0.
        return (mapper == null) ? 0 : mapper.mapIndex(value);
    }

    public boolean fitsWithin(int left, int top, int right, int bottom) {
	    // Uses the position stored by the last paint, so before any paint the widget is tested at
	    // 0,0. A 20 by 10 widget at 5,5 fits within 0,0,25,15 but fails within 0,0,24,15 on the
	    // right edge.
	    return (getLeft() >= left &&
                getTop() >= top &&
                getTop() + getHeight() <= bottom &&
                getLeft() + getWidth() <= right
        );
    }

    /**
     * The focused argument, not the stored focus flag, selects the look; subclasses such as
     * ImageWidget read the stored flag.
     */
    public void paint(Form form, Graphics g, int x, int y, boolean focused) {
        // Hidden widgets return before the form and position are stored, so they keep the values
        // of their last visible paint.
        if (!visible || hidden) return;
        paintMode = 10;
        this.form = form;
        left = x;
        top = y;

        // A widget with no focus look at all paints as unfocused when focused.
        if (focused && (focusBackgroundColor != -1 || focusBorderColor != -1 || hasHighlight)) {
            // The mode follows which focus colors are set. With only a highlight, both colors are
            // -1 and mode 10 results; the style branch below still draws the gradient, and
            // paintBorder returns at once for the -1 color.
            if (focusBackgroundColor != -1 && focusBorderColor != -1)
                paintMode = 11;
            else if (focusBackgroundColor != -1)
                paintMode = 12;
            else if (focusBorderColor != -1)
                paintMode = 13;
		    else
                paintMode = 10;

            // Style 1 fills round rectangles or, with a highlight, goes through paintFill; style 2
            // fills plain rectangles or a rectangular gradient. Any other style, which
            // setFocusBorderStyle allows, draws nothing.
            switch (focusBorderStyle) {
                case 1:
                    if (!hasHighlight) {
                        switch (paintMode) {
                            case 13:
                                paintBorder(g, x, y, focusBorderColor, true);
                                break;
                            case 12:
                                g.setColor(focusBackgroundColor);
                                g.fillRoundRect(x, y, getWidth(), getHeight(), focusArcWidth, focusArcWidth);
                                break;
                            case 11:
                                g.setColor(focusBackgroundColor);
                                g.fillRoundRect(x, y, getWidth(), getHeight(), focusArcWidth, focusArcWidth);
                                paintBorder(g, x, y, focusBorderColor, true);
                                break;
                        }
                    } else {
                        paintFill(
                                form,
                                g,
                                x,
                                y,
                                focusArcWidth,
                                highlightColor,
                                highlightEndColor,
                                focusBackgroundColor,
                                highlightStyle);
                        paintBorder(g, x, y, focusBorderColor, true);
                    }
                    break;
                case 2:
                    if (!hasHighlight) {
                        switch (paintMode) {
                            case 13:
                                paintBorder(g, x, y, focusBorderColor, true);
                                break;
                            case 12:
                                g.setColor(focusBackgroundColor);
                                g.fillRect(x, y, getWidth(), getHeight());
                                break;
                            case 11:
                                g.setColor(focusBackgroundColor);
                                g.fillRect(x, y, getWidth(), getHeight());
                                paintBorder(g, x, y, focusBorderColor, true);
                                break;
                        }
                    } else {
                        // This square gradient is not given the focus background color, unlike the
                        // rounded path through paintFill.
                        GraphicsHelper.fillGradientRect(
                                g,
                                x,
                                y,
                                getWidth(),
                                getHeight(),
                                highlightColor,
                                highlightEndColor,
                                highlightStyle);

                        paintBorder(g, x, y, focusBorderColor, true);
                    }
                    break;
            }
        } else {
            // The same choice for the unfocused look, made from the normal colors. Here
            // hasGradient, not hasHighlight, decides between the plain fill and the gradient.
            if (backgroundColor != -1 && borderColor != -1)
                paintMode = 11;
            else if (backgroundColor != -1)
                paintMode = 12;
            else if (borderColor != -1)
                paintMode = 13;
		    else
                paintMode = 10;

            // borderStyle only ever holds 1 or 2, so one of the two cases always runs.
            switch (borderStyle) {
                case 1: {
                    if (!hasGradient) {
                        switch (paintMode) {
                            case 13:
                                paintBorder(g, x, y, borderColor, false);
                                break;
                            case 12:
                                g.setColor(backgroundColor);
                                g.fillRoundRect(x, y, getWidth(), getHeight(), arcWidth, arcWidth);
                                break;
                            case 11:
                                g.setColor(backgroundColor);
                                g.fillRoundRect(x, y, getWidth(), getHeight(), arcWidth, arcWidth);
                                paintBorder(g, x, y, borderColor, false);
                                break;
                        }
                    } else {
                        // With a gradient the fill ignores paintMode, so the area is painted even
                        // when backgroundColor is -1; paintFill still receives that value as its
                        // fill color.
                        paintFill(
                                form,
                                g,
                                x,
                                y,
                                arcWidth,
                                gradientColor,
                                gradientEndColor,
                                backgroundColor,
                                gradientStyle);

                        paintBorder(g, x, y, borderColor, false);
                    }
                    break;
                }
                case 2: {
                    if (!hasGradient) {
                        switch (paintMode) {
                            case 13:
                                paintBorder(g, x, y, borderColor, false);
                                break;
                            case 12:
                                g.setColor(backgroundColor);
                                g.fillRect(x, y, getWidth(), getHeight());
                                break;
                            case 11:
                                g.setColor(backgroundColor);
                                g.fillRect(x, y, getWidth(), getHeight());
                                paintBorder(g, x, y, borderColor, false);
                                break;
                        }
                    } else {
                        GraphicsHelper.fillGradientRect(
                                g,
                                x,
                                y,
                                getWidth(),
                                getHeight(),
                                gradientColor,
                                gradientEndColor,
                                gradientStyle);

                        paintBorder(g, x, y, borderColor, false);
                    }
                    break;
                }
            }
        }
    }

    private void paintBorder(Graphics g, int x, int y, int borderColor, boolean hasFocus) {
        // A -1 color draws nothing, so callers can pass an unset border color without checking it.
        if (borderColor == -1) {
            return;
        }
        int borderType = borderStyle;
        int borderSlot = borderSide;
        if (hasFocus) {
            borderType = focusBorderStyle;
            borderSlot = focusBorderSide;
        }
        // The style and the side both follow the focus state.
        switch (borderType) {
            // Rounded style draws single sides one pixel outside the box: left at x - 1, top at y
            // - 1, right at x + width + 1 and bottom at y + height + 1. Side 4 draws a round
            // rectangle one pixel shorter than the height, using the focus arc or the normal arc.
            case 1: {
                switch (borderSlot) {
                    case 2: {
                        g.setColor(borderColor);
                        g.drawLine(x - 1, y, x - 1, y + getHeight());
                        break;
                    }
                    case 0: {
                        g.setColor(borderColor);
                        g.drawLine(x, y - 1, x + getWidth(), y - 1);
                        break;
                    }
                    case 3: {
                        g.setColor(borderColor);
                        g.drawLine(x + getWidth() + 1, y, x + getWidth() + 1, y + getHeight());
                        break;
                    }
                    case 1: {
                        g.setColor(borderColor);
                        g.drawLine(x, y + getHeight() + 1, x + getWidth(), y + getHeight() + 1);
                        break;
                    }
                    case 4: {
                        g.setColor(borderColor);
                        g.drawRoundRect(x, y, getWidth(), getHeight() - 1, hasFocus ? focusArcWidth : arcWidth, hasFocus ? focusArcWidth : arcWidth);
                        break;
                    }
                }
                break;
            }
            // Square style puts the top and bottom lines on the box edges, while left and right
            // stay one pixel out as in the rounded style. Side 4 draws a rectangle one pixel
            // shorter than the height.
            case 2: {
                switch (borderSlot) {
                    case 2: {
                        g.setColor(borderColor);
                        g.drawLine(x - 1, y, x - 1, y + getHeight());
                        break;
                    }
                    case 0: {
                        g.setColor(borderColor);
                        g.drawLine(x, y, x + getWidth(), y);
                        break;
                    }
                    case 3: {
                        g.setColor(borderColor);
                        g.drawLine(x + getWidth() + 1, y, x + getWidth() + 1, y + getHeight());
                        break;
                    }
                    case 1: {
                        System.err.println("Border Bottom.................................");
                        g.setColor(borderColor);
                        g.drawLine(x, y + getHeight(), x + getWidth(), y + getHeight());
                        break;
                    }
                    case 4: {
                        g.setColor(borderColor);
                        g.drawRect(x, y, getWidth(), getHeight() - 1);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * fillColor is the background color of the state painted, focused or not.
     */
    private void paintFill(Form form, Graphics g, int x, int y, int arcWidth,
            int startColor, int endColor, int fillColor, int style) {
        // Styles 100 and 200 and any unlisted style all reach the same rounded gradient call, with
        // the style passed on. Only 500 uses the centered gradient, which takes the fill color
        // first and half the arc as its last argument.
        switch (style) {
            case 100: {
                GraphicsHelper.fillGradientRoundRect(g, x, y, getWidth(), getHeight(),
                        arcWidth, startColor, endColor, fillColor, style);
                break;
            }
            case 200: {
                GraphicsHelper.fillGradientRoundRect(g, x, y, getWidth(), getHeight(), arcWidth, startColor, endColor,
                        fillColor, style);
                break;
            }
            case 500: {
                GraphicsHelper.fillCenteredGradientRoundRect(g, x, y, getWidth(), getHeight(), arcWidth,
                        fillColor, startColor, endColor, arcWidth / 2);
                break;
            }
            default: {
                GraphicsHelper.fillGradientRoundRect(g, x, y, getWidth(), getHeight(), arcWidth, startColor, endColor,
                        fillColor, style);
                break;
            }
        }
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        // An invisible widget reports a height of 0, so height-based stacking such as
        // SelectionGroup's tap test skips it; width has no such check.
        return (visible) ? height : 0;
    }

    public void setWidth(int width) {
        // Widths are clamped to Form.screenWidth, so on a 240-pixel screen setWidth(300) stores
        // 240.
        this.width = (width <= Form.screenWidth) ? width : Form.screenWidth;
    }

    public int getWidth() {
        return width;
    }

    public final int getLeft() {
        return left;
    }

    public final int getTop() {
        return top;
    }

    /**
     * Moves the recorded top, so refresh repaints at the new place before the next paint records a
     * position.
     */
    final void setTop(int top) {
        this.top = top;
    }

    public final boolean hasListener() {
        return listener != null;
    }

    public final void refresh() {
        // Does nothing until a paint has attached a form, or while that form is suspended.
        if (form == null || form.suspended) return;
        // Repaints a full-width strip at the stored top using the raw height, without the
        // visibility check that getHeight applies.
        form.repaintArea(0, top, Form.screenWidth, height);
    }

    public final void redraw() {
        if (form == null || form.suspended) return;
        // Unlike refresh, which repaints the widget's strip, this asks the form to repaint without
        // giving an area.
        form.requestRepaint();
    }

    public void setBorderStyle(int value) {
        // Any value other than 1 falls back to square style 2.
        switch (value) {
            case 1:
                borderStyle = 1;
                break;
            case 2:
                borderStyle = 2;
                break;
            default:
                borderStyle = 2;
        }
    }

    public void setFocusBorderColor(int focusBorderColor) {
        this.focusBorderColor = focusBorderColor;
    }

    public final boolean isChecked() {
        return checked;
    }

    final boolean isPressed() {
        return pressed;
    }

    public void setGradient(int gradientColor, int gradientEndColor, int style) {
         this.gradientEndColor = gradientEndColor;
         this.gradientColor = gradientColor;
        // Unknown styles fall back to 200. Once a gradient is set, unfocused paint draws it
        // instead of the plain fill, whatever paintMode is chosen.
        switch (style) {
            case 100:
                gradientStyle = 100;
                break;
            case 200:
                gradientStyle = 200;
                break;
            case 300:
                gradientStyle = 300;
                break;
            case 400:
                gradientStyle = 400;
                break;
            case 500:
                gradientStyle = 500;
                break;
            default:
                gradientStyle = 200;
                break;
        }
        hasGradient = true;
    }

    public int getArcWidth() {
        return arcWidth;
    }

    /**
     * Values outside 0 to 4 make paintBorder draw no border.
     */
    public void setBorderSide(short borderSide) {
        this.borderSide = borderSide;
    }

    public void setHighlight(int highlightColor, int highlightEndColor, int style) {
         this.highlightEndColor = highlightEndColor;
         this.highlightColor = highlightColor;
        // Unknown styles fall back to 200 here as well. A highlight also turns on the focused look
        // even when neither focus color is set.
        switch (style) {
            case 100:
                highlightStyle = 100;
                break;
            case 200:
                highlightStyle = 200;
                break;
            case 300:
                highlightStyle = 300;
                break;
            case 400:
                highlightStyle = 400;
                break;
            case 500:
                highlightStyle = 500;
                break;
            default:
                highlightStyle = 200;
                break;
        }
        hasHighlight = true;
    }

    public void setArcWidth(int arcWidth) {
        // Setting an arc also switches the unfocused border style to rounded, overriding an
        // earlier setBorderStyle(2); calling setBorderStyle afterwards switches it back.
        roundness = arcWidth;
        arcHeight = arcWidth;
        this.arcWidth = arcWidth;
        borderStyle = 1;
    }

    public void setFocusArcWidth(int focusArcWidth) {
        // Works the same way for the focused look: setting a focus arc makes focused painting
        // rounded.
        focusRoundness = focusArcWidth;
        focusArcHeight = focusArcWidth;
        this.focusArcWidth = focusArcWidth;
        focusBorderStyle = 1;
    }

	public void setUserData(Object userData) {
		this.userData = userData;
	}

	public Object getUserData() {
		return userData;
	}

	public void setFocusBorderStyle(short style) {
		// Unlike setBorderStyle, any value is kept as given. Values other than 1 and 2 make
		// focused painting draw neither fill nor border.
		focusBorderStyle = style;
	}
}
