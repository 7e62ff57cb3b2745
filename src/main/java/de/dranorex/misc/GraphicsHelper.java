/*
 * Static helpers for drawing on a MIDP Graphics: rounded outlines, a rounded frame with a white
 * bottom strip, and linear or concentric colour gradients, plus a brightness test on a packed
 * colour. Each gradient method reads the red, green and blue parts of both end colours back
 * through the Graphics object. It then draws one line or frame per step in a colour blended in
 * whole percent between the two. Every method leaves the Graphics colour changed, so callers must
 * set their own colour afterwards.
 */
package de.dranorex.misc;

import javax.microedition.lcdui.Graphics;

public class GraphicsHelper  {
    /**
     * Draws the rounded outline first, then squares off its bottom: a plain rectangle of height dw
     * (the horizontal arc, not dh) is drawn along the lower edge and its inside is whitened. The
     * Graphics colour is left set to white on return.
     */
    public static void drawRoundedFrame(Graphics g, int x1, int y1, int w, int h, int dw, int dh, int color) {
        g.setColor(color);
        // draws a rounded frame and fills its bottom part with white
        g.drawRoundRect(x1, y1, w, h, dw, dh);
        
        // The strip runs from y1 + h - dw to y1 + h, so it covers the lower rounded corners with
        // square ones.
        g.drawRect(x1, y1 + h - dw, w, dw);
        g.setColor(255, 255, 255);
        // Starting at x1 + 1 with width w - 1 keeps the strip's left and right edge lines and its
        // bottom line; only the strip's top line and the area inside it turn white.
        g.fillRect(x1 + 1, y1 + h - dw, w - 1, dw);
    }

    /**
     * Sets the colour and draws one outline; fillGradientRoundRect and
     * fillCenteredGradientRoundRect stack several of these to thicken a frame.
     */
    public static void drawRoundRectOutline(Graphics g, int x1, int y1, int w, int h, int dw, int dh, int color) {
        g.setColor(color);
        g.drawRoundRect(x1, y1, w, h, dw, dh);
    }

    // returns true for dark, false for light colors
    public static boolean isDark(int rgb) {
        // The threshold is half of the largest possible sum of red, green and blue, so 765 / 2 =
        // 382 in integer arithmetic.
        int border = 255 * 3;
        int[] rgbArr = splitArgb(rgb);

        if(rgbArr.length != 4) return true;
        if(rgbArr[1] == -1 || rgbArr[2] == -1 || rgbArr[3] == -1) return true;

        // The alpha part at index 0 is ignored. Example: 0x808080 sums to 128 * 3 = 384, which is
        // not below 382, so it counts as light; 0x7F7F7F sums to 381 and counts as dark.
        return (rgbArr[1] + rgbArr[2] + rgbArr[3] < border/2);
    }

    // splits an 0xrrggbb value into integer components
    private static int[] splitArgb(int argb) {
        // Index 0 holds alpha, indexes 1 to 3 hold red, green and blue, each 0 to 255.
        int[] val = new int[4];
        // The unsigned hex string is padded with leading zeros to 8 digits, so 0x00ff00 splits as
        // "0000ff00" and a high alpha gives no sign.
        String ss = Integer.toHexString(argb);
        while(ss.length() < 8) ss = "0" + ss;
        if(ss.length() == 8) {
            // Each pair of hex digits becomes one component, e.g. "0000ff00" gives 0, 0, 255, 0.
            val[0] = Integer.parseInt(ss.substring(0, 2), 16);
            val[1] = Integer.parseInt(ss.substring(2, 4), 16);
            val[2] = Integer.parseInt(ss.substring(4, 6), 16);
            val[3] = Integer.parseInt(ss.substring(6, 8), 16);
        } else if(ss.length() == 6) {
            val[0] = 0;
            val[1] = Integer.parseInt(ss.substring(0, 2), 16);
            val[2] = Integer.parseInt(ss.substring(2, 4), 16);
            val[3] = Integer.parseInt(ss.substring(4, 6), 16);
        } else {
            val[0] = -1;
            val[1] = -1;
            val[2] = -1;
            val[3] = -1;
        }
        return val;
    }

    // draws a gradient with a rounded frame around it
    // totalSteps == horiz. or vert. size of the gradient:
    public static void fillGradientRoundRect(Graphics g, int x, int y, int w, int h, int arc, int color1, int color2, int frameColor, int mode) {
        // The four modes set where color1 sits: 100 at the bottom, 200 at the top, 300 at the
        // right, 400 at the left, with color2 toward the opposite side.
        int value = 0;
        int r1 = 0, r2 = 0, g1 = 0, g2 = 0, b1 = 0, b2 = 0;
        int r = 0, gc = 0, b = 0;
        int totalSteps = 0;

        // 100, 200: vertical gradient; 300, 400: horizontal gradient
        if(mode == 100 || mode == 200) totalSteps = h;
        // With any other mode totalSteps stays 0, no gradient line is drawn and only the frame
        // appears.
        if(mode == 300 || mode == 400) totalSteps = w;
        
        g.setStrokeStyle(Graphics.SOLID);
        int offset = 0;
        int dx = arc / 2;
        // Half the arc sets how many frame rings the final loop draws.
        int dy = arc / 2;
        int backwardColor = 0;
        
        // Setting each end colour and reading it back splits the 0xRRGGBB value into its
        // components without bit masks.
        g.setColor(color1);
        r1 = g.getRedComponent();
        g1 = g.getGreenComponent();
        b1 = g.getBlueComponent();
        g.setColor(color2);
        r2 = g.getRedComponent();
        g2 = g.getGreenComponent();
        b2 = g.getBlueComponent();
        
        // Starting at 1 and stopping before totalSteps leaves the outermost row or column on each
        // side undrawn, which the frame then covers.
        for(int i = 1; i < totalSteps; i++) {
            // value is the weight of color1 in percent: with h = 50, step 1 gives 100 - 2 = 98 and
            // step 25 gives 100 - 50 = 50.
            value = 100 - (i * 100 / (totalSteps));
            if(value <= 0) value = 1;
            if(value > 100) value = 100;
            // A weighted average in whole percent: with r1 = 200, r2 = 0 and value 50, r = 100 + 0
            // = 100.
            r = (r1 * value / 100) + (r2 * (100 - value) / 100);
            gc = (g1 * value / 100) + (g2 * (100 - value) / 100);
            b = (b1 * value / 100) + (b2 * (100 - value) / 100);
            if(r > 255) r = 255;
            if(r < 0) r = 0;
            if(gc > 255) gc = 255;
            if(gc < 0) gc = 0;
            if(b > 255) b = 255;
            if(b < 0) b = 0;
            g.setColor(r, gc, b);
            backwardColor = g.getColor();

            switch(mode) {
                case 100:
                    // Lines are inset by one pixel on the left and right so they stay inside the
                    // rounded outline; mode 100 walks upward from the bottom edge.
                    g.drawLine(x + 1, y + h - i, x + w - 1, y + h - i);
                    break;
                case 200:
                    g.drawLine(x + 1, y + i, x + w - 1, y + i);
                    break;
                case 300:
                    // Mode 300 walks leftward from the right edge, drawing vertical lines inset by
                    // one pixel at top and bottom.
                    g.drawLine(x + w - i, y + 1, x + w - i, y + h - 1);
                    break;
                case 400:
                    g.drawLine(x + i, y + 1, x + i, y + h - 1);
                    break;
            }
        }
        // Frame thickness grows with arc; with arc 12, dy is 6 and i runs from 1 to 1,
        // giving one ring of five offset outlines.
        for(int i = 1; i < dy / 3; i++) {
            // The first outline grows evenly by i on every side; the next four are the same size
            // shifted by one pixel, which fills the gaps that concentric rounded outlines leave.
            drawRoundRectOutline(g, x - i, y - i, w + i + i, h + i + i, arc, arc, frameColor);		
            drawRoundRectOutline(g, x - i + 1, y, w + i + i, h + i + i, arc, arc, frameColor);		
            drawRoundRectOutline(g, x, y - i + 1, w + i + i, h + i + i, arc, arc, frameColor);		
            drawRoundRectOutline(g, x - i - 1, y, w + i + i, h + i + i, arc, arc, frameColor);		
            drawRoundRectOutline(g, x, y - i - 1, w + i + i, h + i + i, arc, arc, frameColor);		
        }        
    }

    /**
     * Fills a rounded area with concentric rounded frames that shrink inward by one pixel per side
     * each step, fading from color1 at the border to nearly color2 at the inner ring; steps sets
     * how many frames are drawn.
     */
    public static void fillCenteredGradientRoundRect(Graphics g, int x, int y, int w, int h, int dx, int dy, int color1, int color2, int steps) {
        int value = 0;
        int r1 = 0, r2 = 0, g1 = 0, g2 = 0, b1 = 0, b2 = 0;
        int r = 0, gc = 0, b = 0;
        
        g.setStrokeStyle(Graphics.SOLID);
        int offset = 0;
        dy = dx;    // always rounded corners
        int foregroundColor = 0;
        
        g.setColor(color1);
        r1 = g.getRedComponent();
        g1 = g.getGreenComponent();
        b1 = g.getBlueComponent();
        g.setColor(color2);
        r2 = g.getRedComponent();
        g2 = g.getGreenComponent();
        b2 = g.getBlueComponent();
        
        // draws shrinking rounded frames fading from color1 to color2
        for(int i = 0; i < steps; i++) {
            // value runs from 100 at the outer frame down: with steps = 10, frame 5 gets 100 - 50
            // = 50, an even mix of the two colours.
            value = 100 - (i * 100 / (steps));
            if(value <= 0) value = 1;
            if(value > 100) value = 100;
            r = (r1 * value / 100) + (r2 * (100 - value) / 100);
            gc = (g1 * value / 100) + (g2 * (100 - value) / 100);
            b = (b1 * value / 100) + (b2 * (100 - value) / 100);
            if(r > 255) r = 255;
            if(r < 0) r = 0;
            if(gc > 255) gc = 255;
            if(gc < 0) gc = 0;
            if(b > 255) b = 255;
            if(b < 0) b = 0;
            g.setColor(r, gc, b);
            foregroundColor = g.getColor();

            // Frame i is inset by i on every side, so width and height shrink by 2 * i;
            // drawRoundedFrame also whitens a bottom strip of height dx in each frame.
            drawRoundedFrame(g, x + i, y + i, w - 2 * i, h - 2 * i, dx, dy, foregroundColor);
            if(i > 0) {
                // For inner frames, four copies shifted one pixel left, right, up and down close
                // the gaps between neighbouring rounded outlines.
                drawRoundRectOutline(g, x + i + 1, y + i, w - 2 * i, h - 2 * i, dx, dy, foregroundColor); 
                drawRoundRectOutline(g, x + i - 1, y + i, w - 2 * i, h - 2 * i, dx, dy, foregroundColor);
                drawRoundRectOutline(g, x + i, y + i + 1, w - 2 * i, h - 2 * i, dx, dy, foregroundColor);
                drawRoundRectOutline(g, x + i, y + i - 1, w - 2 * i, h - 2 * i, dx, dy, foregroundColor);
            }
        }        
    }

    // draws a rectangular gradient
    public static void fillGradientRect(Graphics g, int x1, int y1, int w, int h, int color1, int color2, int mode) {
        // Draws a plain rectangular gradient with the same mode meanings and per-step blending as
        // fillGradientRoundRect, but its lines span the full width or height with no inset and no
        // frame.
        int i = 0;
        int value;
        int r = 0, gc = 0, b = 0;
        int r1 = 0, r2 = 0, g1 = 0, g2 = 0, b1 = 0, b2 = 0;
        int totalSteps = 0;
        
        // 100, 200: vertical gradient; 300, 400: horizontal gradient
        if(mode == 100 || mode == 200) totalSteps = h;
        if(mode == 300 || mode == 400) totalSteps = w;
        
        int backwardColor = 0;
        
        g.setStrokeStyle(Graphics.SOLID);
        
        g.setColor(color1);
        r1 = g.getRedComponent();
        g1 = g.getGreenComponent();
        b1 = g.getBlueComponent();
        g.setColor(color2);
        r2 = g.getRedComponent();
        g2 = g.getGreenComponent();
        b2 = g.getBlueComponent();
        // As in the rounded version, only steps 1 to totalSteps - 1 are drawn, so the edge line at
        // step 0 keeps whatever was there before.
        for(i = 1; i < totalSteps; i++) {
            value = 100 - (i * 100 / (totalSteps ));
            if(value <= 0) value = 1;
            if(value > 100) value = 100;
            r = (r1 * value / 100) + (r2 * (100 - value) / 100);
            gc = (g1 * value / 100) + (g2 * (100 - value) / 100);
            b = (b1 * value / 100) + (b2 * (100 - value) / 100);
            if(r > 255) r = 255;
            if(r < 0) r = 0;
            if(gc > 255) gc = 255;
            if(gc < 0) gc = 0;
            if(b > 255) b = 255;
            if(b < 0) b = 0;
            g.setColor(r, gc, b);
            backwardColor = g.getColor();
            switch(mode) {
                case 100:
                    // Lines run from x1 to x1 + w inclusive, one pixel wider than a fillRect of
                    // width w.
                    g.drawLine(x1, y1 + h - i, x1 + w, y1 + h - i);
                    break;
                case 200:
                    g.drawLine(x1, y1 + i, x1 + w, y1 + i);
                    break;
                case 300:
                    g.drawLine(x1 + w - i, y1, x1 + w - i, y1 + h);
                    break;
                case 400:
                    g.drawLine(x1 + i, y1, x1 + i, y1 + h);
                    break;
            }
        }
    }
}
