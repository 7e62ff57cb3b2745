/*
 * Shows an image that is either passed in directly or loaded by resource name through ImageLoader.
 * The widget is sized to the image, plus two pixels each way while the focus flag is set, and
 * reports 18 by 18 until an image exists. paint draws the image either pixel by pixel against a
 * color key or whole, two pixels in and placed by the alignment code. When focused inside a
 * LayoutPanel, it then outlines the image.
 */
package de.dranorex.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import de.dranorex.misc.ImageLoader;

/**
 * The ImageWidget class extends the Widget class representing a component
 * that know how to draw itself in a Graphics context of a Form
 *
 * @see Widget
 */
public class ImageWidget extends Widget {

    private int transparentColor = -1;
    /**
     * Mode 2 takes the key from the image's top-left pixel on every paint.
     */
    private int transparencyMode = 2;
    private int colorTolerance = 0;
    private boolean useColorKey = false;
    private String resourceName;
    private Image image;
    private int alignment = 0;

    public ImageWidget(Image img) {
        super(-1);
        image = img;
        setHeight(img.getHeight());
        setWidth(img.getWidth());
    }

    public ImageWidget(String resourceName) {
        super(-1);
        this.resourceName = resourceName;
        ImageLoader.loadImage(this, resourceName, true, true);
    }

    public void paint(Form form, Graphics g, int left, int top,
            boolean isFocused) {
        if (image == null) {
            return;
        }
        super.paint(form, g, left, top, isFocused);

        if (useColorKey == true) {
            int colorUpper = -1 * (transparentColor - colorTolerance);
            int colorLower = -1 * (transparentColor + colorTolerance);
            // Here both bounds equal the sampled pixel, so the test below draws every pixel other
            // than -1 that differs from it. For example, an opaque red corner of 0xFFFF0000
            // removes all pixels of exactly that value.
            if (transparencyMode == 2) {
                int[] dummy = new int[1];
                image.getRGB(dummy, 0, 1, 0, 0, 1, 1);
                transparentColor = dummy[0];
                colorUpper = transparentColor;
                colorLower = transparentColor;
            }

            for (int row = 0; row < image.getHeight(); row++) {
                // Reading one row at a time keeps the buffer to a single row, and each kept pixel
                // is drawn as a 1 by 1 block.
                int[] pixels = new int[1 * image.getWidth()];
                image.getRGB(pixels, 0, image.getWidth(), 0, row, image.getWidth(), 1);
                for (int col = 0; col < pixels.length; col++) {
                    // A pixel of -1, which is opaque white, is never drawn.
                    if ((pixels[col] != -1) &&
                            ((pixels[col] < (colorUpper)) || (pixels[col] > colorLower))) {
                        try {
                            g.drawRGB(pixels, col, 1, left + col, top + row, 1, 1, false);
                        } catch (Exception e) {}
                    }
                }
            }
        } else {
            int x = left;
            int y = top;
            // Case 1 centres vertically, 2 centres both ways, 3 right-aligns and centres
            // vertically, and 6 centres only horizontally; any other value keeps the top-left
            // corner. For a 40-pixel-wide widget holding a 30-pixel image, case 2 adds (40 - 30) /
            // 2 = 5 to x.
            switch (alignment) {
                case 1: {
                    y = top + (this.getHeight() - image.getHeight()) / 2;
                    break;
                }
                case 2: {
                    x = left + (this.getWidth() - image.getWidth()) / 2;
                    y = top + (this.getHeight() - image.getHeight()) / 2;
                    break;
                }
                case 3: {
                    x = left + (this.getWidth() - image.getWidth());
                    y = top + (this.getHeight() - image.getHeight()) / 2;
                    break;
                }
                case 6: {
                    x += (this.getWidth() - image.getWidth()) / 2;
                    break;
                }
            }
            g.drawImage(this.image, x + 2, y + 2, Graphics.LEFT | Graphics.TOP);
        }

        // The outline is drawn only when the widget's focus flag and the isFocused argument are
        // both true, around the image where it was drawn.
        if (isFocused() && isFocused) {
            // The color-keyed path draws at the corner without the two-pixel inset, so its outline
            // starts there as well.
            int borderSpacing = useColorKey ? 0 : 2;
            if (form.getFocused() instanceof LayoutPanel) {
                if (form.getFocused() != null) {
                    // Three rectangles one pixel apart make an outline three pixels thick around
                    // the image.
                    g.drawRect(left + borderSpacing, top + borderSpacing, image.getWidth() - 1, image.getHeight() - 1);
                    g.drawRect(left + borderSpacing + 1, top + borderSpacing + 1, image.getWidth() - 3, image.getHeight() - 3);
                    g.drawRect(left + borderSpacing - 1, top + borderSpacing - 1, image.getWidth() + 1, image.getHeight() + 1);
                }
            }
        }
    }

    public void setAlignment(int align) {
        alignment = align;
    }

    public void setImage(Image image) {
        this.image = image;
        setHeight(this.image.getHeight());
        setWidth(this.image.getWidth());
        redraw();
    }

    public Image getImage() {
        return image;
    }

    public int getHeight() {
        if (image == null) {
            return 18;
        }
        return (isFocused()) ? super.getHeight() + 2 :
                super.getHeight();
    }

    public int getWidth() {
        if (image == null) {
            return 18;
        }
        return (isFocused()) ? super.getWidth() + 2 :
                super.getWidth();
    }
}
