/*
 * Draws a pressable button on top of TextLabel's painting. With the hidden flag set it draws one
 * of four images (normal, focused, pressed or hover), chosen from the checked, pressed and focus
 * states. Otherwise the label paints inside a box one pixel smaller. FIRE in mapValue sets a
 * one-shot state, so the next paint draws the pressed look with the label moved one pixel right
 * and down, and then clears that state.
 */
package de.dranorex.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Button class extends the TextLabel class.
 * This class represents a label which can be pressed.
 *
 *  @see TextLabel
 */
public final class Button extends TextLabel {

    /**
     * Holds 1 after FIRE until the next paint uses it up, and 0 otherwise.
     */
    private int actionState = 0;
    public Image normalImage;
    public Image pressedImage;
    public Image focusedImage;
    public boolean activated = false;
    private boolean wasFocused = false;
    public Image hoverImage;

    public Button(String text, int textColor, int bgColor, int focusBackgroundColor,
            int focusTextColor, int borderColor, Font font, int textWidth) {
	super(text, textColor, bgColor, focusBackgroundColor, focusTextColor, font, textWidth);
	setBorderColor(borderColor);
	setFocused(true);
	setAlignment(2);
	hidden = false;
        setWidth(textWidth + 1);
	setHeight(getHeight() + 3);
    }

    public Button(String text, int textColor, int bgColor, int focusBackgroundColor,
                  int focusTextColor, int borderColor, Font font, int textWidth, int index) {
        this(text, textColor, bgColor, focusBackgroundColor, focusTextColor, borderColor, font, textWidth);
        // The index goes into the widget value, where listeners can read it with getValue.
        super.setValue(index);
    }

    public void paint(Form form, Graphics g, int left, int top,
		      boolean isFocused) {

        if ((form.refreshButton != null) && (form.getFocused() == form.refreshButton)) {
            System.out.println("REFRESH BUTTON SELECTED");
        }

	if (!isVisible()) {
	    return;
	}

	int exitColor = -1;
	if (actionState == 0 && !activated) {
	    if (hidden == true) {
		form.getActiveComponent();
		if (isChecked()) {
		    if (isPressed()) {
			// Hover is drawn only when the button is pressed and focused and the form's active
			// component is its focused one.
			if (isFocused && (form.getActiveComponent() == form.getFocused())) {
			    g.drawImage(hoverImage, left, top, 0);
			} else {
			    g.drawImage(pressedImage, left, top, 0);
			}
		    } else if (isFocused) {
			g.drawImage(focusedImage, left, top, 0);
		    } else {
			g.drawImage(normalImage, left, top, 0);
		    }
		} else if (isFocused == true) {
		    wasFocused = true;
		    g.drawImage(pressedImage, left, top, 0);
		} else {
		    wasFocused = false;
		    g.drawImage(normalImage, left, top, 0);
		}
		super.paint(form, g, left, top, isFocused);
	    } else {
		// Normal look: the size is shrunk by one only while the label paints and is restored
		// afterwards, so layout keeps seeing the full size.
		this.setHeight(getHeight() - 1);
		this.setWidth(getWidth() - 1);
		super.paint(form, g, left, top, isFocused);
		this.setHeight(this.getHeight() + 1);
		this.setWidth(this.getWidth() + 1);
	    }
	    return;
	}

	if (actionState == 1 || activated) {
	    // Clearing the state here makes a FIRE press show for one paint only.
	    actionState = 0;
	    if (hidden == true) {
		if (isChecked()) {
		    form.getActiveComponent();
		    if (isPressed()) {
			if (isFocused && (form.getActiveComponent() == form.getFocused())) {
			    g.drawImage(hoverImage, left, top, 0);
			} else {
			    g.drawImage(pressedImage, left, top, 0);
			}
		    } else if (isFocused) {
			g.drawImage(focusedImage, left, top, 0);
		    } else {
			g.drawImage(normalImage, left, top, 0);
		    }
		} else if (isFocused == true) {
		    g.drawImage(pressedImage, left, top, 0);
		} else {
		    g.drawImage(normalImage, left, top, 0);
		}
	    } else {
		this.setHeight(this.getHeight() - 1);
		this.setWidth(this.getWidth() - 1);
		// The one-pixel shift right and down is what makes the text version look pressed.
		super.paint(form, g, left + 1, top + 1, isFocused);
		this.setHeight(this.getHeight() + 1);
		this.setWidth(this.getWidth() + 1);
	    }
	}
	// Only the pressed path reaches this line. A value of -1 means no background, so later Widget
	// paints skip the fill.
	this.setBackgroundColor(exitColor);
    }

    public int mapValue(int gameAction) {
        // FIRE arms the pressed look for the next paint and adds bits 1 and 2 to the result.
        if (gameAction == Canvas.FIRE) {
            actionState = 1;
            return 3 | super.mapValue(gameAction);
        } else {
            return super.mapValue(gameAction);
        }
    }

    // The button paints all of its content in paint.
    protected void paintContent(Graphics g) {
    }

    public void notifyListener(Widget component) {
	if (hasListener()) {
	    super.notifyListener(component);
	}
    }
}
