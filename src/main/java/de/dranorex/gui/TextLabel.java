/*
 * Holds text as an array of lines and paints them inside a Widget with a chosen font, color and
 * alignment. wrapText breaks a string into lines that fit a pixel width, splitting at spaces and
 * newlines and cutting words that are too long. The constructors, setWrappedText and setFocused
 * fill the lines through it or from a given array, and the widget's height follows the lines (font
 * height per line plus 2). paint draws each line; it can trim a header line, mask password text
 * and draw a caret after the last line. Typed characters go into a separate input buffer, apart
 * from the displayed lines.
 */
package de.dranorex.gui;

import de.dranorex.event.TextChangeListener;
import de.dranorex.misc.Tokenizer;
import de.ixmevo.BaseScreen;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class TextLabel extends Widget {

    public static int defaultAlignment = 1;
    public static int defaultFlags = 0;
    private static int defaultColor = 0x000000;
    private boolean masked = false;
    private static int defaultWidth = -1;
    private static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * The displayed text; getFullText joins these lines with no separator, so wrap boundaries are
     * lost when text is rewrapped.
     */
    private String[] lines;
    private int color;
    public int selectedColor;
    private boolean singleLine = false;
    private Font font = defaultFont;
    // 1 left, 2 center, 3 right
    private int alignment = 1;
    /**
     * setLines recomputes the width from the text only while this is true; the setWidth override
     * clears it.
     */
    private boolean autoSize = true;
    private int lineCount = -1;
    /**
     * -1 means no limit; setLabel and setWrappedText ignore a longer text entirely rather than
     * truncating it.
     */
    private int maxLength = -1;
    /**
     * Characters typed through appendChar, kept apart from the displayed lines.
     */
    private StringBuffer inputBuffer = new StringBuffer();
    public boolean autoOpen;
    private boolean showCaret = false;
    private boolean underlined = false;
    private boolean rightAligned = false;
    private boolean highlighted = false;
    public boolean selected = false;
    public boolean decimalAllowed = false;
    private boolean editable = false;
    private TextChangeListener changeListener = null;
    public boolean headerMode;
    public static boolean compactFlags;
    private int flags = 0;
    private int maxChars = 150;
    /**
     * Pixel width that setWrappedText wraps to instead of the widget width; -1 means use getWidth.
     */
    int wrapWidth = -1;
    Form screen;

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public int getLineCount() {
        return lines.length;
    }

    public static String[] wrapText(String s, Font font, int width) {
        // Widths below 10 yield no lines at all.
        if (width < 10) {
            return new String[0];
        }
        // Text narrower than width with no newline comes back as one unchanged line.
        if ((font.stringWidth(s) < width) && (s.indexOf('\n') == -1)) {
            return new String[]{s};
        }
        boolean keepTrailingSpace = s.endsWith(" ");
        // Tokens are split at spaces; every token except the last gets the tokenizer's delimiter
        // appended again.
        Tokenizer tokenizer = new Tokenizer(s, " ");
        StringBuffer currentLine = new StringBuffer();
        Vector tokens = new Vector();
        String token = null;
        String repeatToken = null;
        int count = 0;
        // The loop is capped at 10000 rounds, so it ends even if the text is never used up.
        while (++count <= 10000) {
            // repeatToken feeds back a token held over while an overlong line was cut, so that
            // token is not lost.
            if (repeatToken == null) {
                token = null;
                if (tokenizer.hasMoreTokens()) {
                    token = tokenizer.nextToken();
                    if (tokenizer.hasMoreTokens()) {
                        token = token + tokenizer.delimiter;
                    }
                }
            } else {
                token = repeatToken;
                repeatToken = null;
            }
            // A token starting with a newline ends the current line, and the rest of the token
            // starts the next one.
            if ((token != null) && token.startsWith("\n")) {
                tokens.addElement(currentLine.toString());
                currentLine.setLength(0);
                if (token.length() > 1) {
                    currentLine.append(token.substring(1));
                }
            } else {
                String oldLine = currentLine.toString();
                int rdiff = 0;
                // A trailing space may hang over the width by one space width, since it is
                // invisible at the end of a line.
                if ((token != null) && token.endsWith(" ")) {
                    rdiff = font.stringWidth(" ");
                }
                // Example: width 100, current line "the " at 20 pixels and token "cat " at 22
                // pixels; 42 < 100 + rdiff, so the token is appended.
                if ((token != null) && (font.stringWidth(oldLine + token) < width + rdiff)) {
                    currentLine.append(token);
                } else {
                    // A line wider than width (one long word) is cut at the longest prefix
                    // narrower than width. The prefix is emitted, the rest stays as the current
                    // line, and the token is retried. If not even one character fits, wrapping
                    // stops and the rest is dropped.
                    if (font.stringWidth(oldLine) > width + rdiff) {
                        boolean foundCut = false;
                        int end = oldLine.length();
                        while (end > 0) {
                            String newToken = oldLine.substring(0, end);
                            if (font.stringWidth(newToken) < width) {
                                tokens.addElement(newToken);
                                currentLine.setLength(0);
                                currentLine.append(oldLine.substring(end));
                                foundCut = true;
                                repeatToken = token;
                                break;
                            }
                            end--;
                        }
                        if (!foundCut) {
                            break;
                        }
                        continue;
                    }
                    // Otherwise the line is complete: it is emitted unless blank, and the token
                    // starts a new line; a null token means the text is used up.
                    if (!oldLine.trim().equals("")) {
                        tokens.addElement(oldLine);
                    }
                    currentLine.setLength(0);
                    if (token == null) {
                        break;
                    }
                    currentLine.append(token);
                }
            }
        }
        String result[] = new String[tokens.size()];
        tokens.copyInto(result);
        // The input's trailing space is put back on the last line.
        if (keepTrailingSpace) {
            result[result.length - 1] = result[result.length - 1] + " ";
        }
        return result;
    }

    public TextLabel(String label) {
        this(label, defaultColor, defaultWidth, defaultFont);
    }

    public void setShowCaret(boolean showCaret) {
        this.showCaret = showCaret;
    }

    public void setLines(String[] lines) {
        // The old length is read before replacing the lines: an unchanged count takes refresh, a
        // changed count takes redraw.
        int oldLength = this.lines.length;
        this.lines = lines;
        if (autoSize) {
            setWidth(measureWidth());
        }
        if (!singleLine) {
            // With font height 12 and 3 lines, the height is 38.
            setHeight(font.getHeight() * this.lines.length + 2);
        } else {
            setHeight(font.getHeight() + 2);
        }
        if (oldLength == this.lines.length) {
            refresh();
        } else {
            redraw();
        }
    }

    public void appendChar(char c) {
        inputBuffer.append(c);
    }

    public void deleteLastChar() {
        if ((inputBuffer != null) && (inputBuffer.length() > 0)) {
            inputBuffer.deleteCharAt(inputBuffer.length() - 1);
        }
    }

    public String getInputText() {
        return inputBuffer.toString();
    }

    public void setListener(TextChangeListener listener) {
        this.changeListener = listener;
    }

    public void setWrappedText(String text) {
        if (text == null) {
            text = "";
        }
        if ((maxLength != -1) && (text.length() > maxLength)) {
            return;
        }
        // setWrappedText wraps to the widget width unless wrapWidth was set.
        int width = getWidth();
        if (wrapWidth != -1) {
            width = wrapWidth;
        }
        setLines(wrapText(text, font, width));
        // The listener is told only after the lines are replaced; text rejected by maxLength sends
        // no notice.
        if (changeListener != null) {
            changeListener.onTextChanged();
        }
    }

    /**
     * Unlike setWrappedText, a null text is ignored instead of cleared, and the text is not wrapped.
     */
    public void setLabel(String text) {
        if (text == null) {
            return;
        }
        if ((maxLength != -1) && (text.length() > maxLength)) {
            return;
        }
        setLines(new String[]{text});
        if (changeListener != null) {
            changeListener.onTextChanged();
        }
    }

    public TextLabel(String[] text, int textColor, int backgroundColor, Font f) {
        super(backgroundColor);
        lines = text;
        color = textColor;
        font = f;
        // The width comes from the widest line, and the setWidth override turns autoSize off.
        setWidth(measureWidth());
        setHeight(f.getHeight() * text.length + 2);
    }

    public TextLabel(String[] text, int textColor, int backgroundColor, Font f, int forcedWidth) {
        super(backgroundColor);
        lines = text;
        color = textColor;
        font = f;
        setWidth(forcedWidth);
        setHeight(f.getHeight() * text.length + 2);
    }

    public TextLabel(String text, int textColor, Font f) {
        this(text, textColor, -1, f);
    }

    /**
     * Widest line in this font plus padding plus 2: lines of 40 and 62 pixels with padding 3 give
     * 67.
     */
    private int measureWidth() {
        int maxWidth = 0;
        for (int i = 0; i < lines.length; i++) {
            if (font.stringWidth(lines[i]) > maxWidth) {
                maxWidth = font.stringWidth(lines[i]);
            }
        }
        return maxWidth + getPadding() + 2;
    }

    public TextLabel(String text, int textColor, int backgroundColor, Font f, int limitWidth) {
        super(backgroundColor);
        // Leaves room for the padding and 6 pixels: limitWidth 120 with padding 2 wraps at 112. f
        // is used because font is not assigned yet.
        wrapWidth = limitWidth - getPadding() - 6;
        lines = wrapText(text, f, wrapWidth);
        setLineCount(lines.length);
        color = textColor;
        font = f;
        setWidth(limitWidth);
        setHeight(f.getHeight() * lines.length + 2);
        autoSize = false;
    }

    /**
     * Each gain of focus rewraps the joined text to the current width minus padding and 6, as the
     * limitWidth constructor does.
     */
    public void setFocused(boolean status) {
        super.setFocused(status);
        if (status) {
            // reflow text when focused
            lines = wrapText(getFullText(), font, getWidth() - getPadding() - 6);
            setLineCount(lines.length);
        }
    }

    public TextLabel(String text, int textColor, int backgroundColor, Font f) {
        this(new String[]{text}, textColor, backgroundColor, f);
    }

    public TextLabel(String text, int textColor, int backgroundColor, int focusBackgroundColor, int focusTextColor, Font f, int limitWidth) {
        super(backgroundColor, focusBackgroundColor);
        // This constructor keeps back only 2 pixels and leaves wrapWidth at -1, so setWrappedText
        // later wraps to the full widget width.
        lines = wrapText(text, f, limitWidth - getPadding() - 2);
        setLineCount(lines.length);
        color = textColor;
        selectedColor = focusTextColor;
        font = f;
        setWidth(limitWidth);
        setHeight(f.getHeight() * lines.length + 2);
        autoSize = false;
    }

    protected void drawText(Graphics g, String text, int x, int y, int autoWidth, Font font, boolean active) {
        // Lines lying wholly above the top or below Form.screenHeight are skipped.
        if (y + font.getHeight() < 0) {
            return;
        }
        if (y > Form.screenHeight) {
            return;
        }
        int oldClr = g.getColor();
        if (highlighted) {
            g.setColor(0x99CCFF);
            // The highlight box is sized with BaseScreen.smallFont, whatever font draws the text.
            g.fillRect(x - 1, y + 1, BaseScreen.smallFont.stringWidth(text), BaseScreen.smallFont.getHeight());
            g.setColor(oldClr);
        }
        g.setFont(font);
        if ((active) && (selected)) {
            g.setColor(0x000000);
        }
        // With the PASSWORD flag, one '*' is drawn per character of the first line in place of
        // text.
        if ((flags & TextField.PASSWORD) == TextField.PASSWORD) {
            char[] chars = new char[lines[0].length()];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = '*';
            }
            if (chars.length > 0) {
                g.drawChars(chars, 0, chars.length, x, y, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
            if (underlined) {
                g.drawLine(x, y + getFont().getHeight(), x + getFont().stringWidth(text), y + getFont().getHeight());
            }
        }
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean state) {
        highlighted = state;
    }

    protected void applyTextColor(Graphics g) {
        g.setColor(0x000000);
    }

    public void setSingleLineMode(boolean status) {
        singleLine = status;
    }

    public void paint(Form screen, Graphics g, int x, int y, boolean active) {
        super.paint(screen, g, x, y, active);
        this.screen = screen;
        g.setColor(color);
        if (isFocused() & active) {
            applyTextColor(g);
        }
        // Centers the lines in the spare height, at least 1 pixel down: height 40 with 2 lines of
        // font height 12 gives (40-24)/2 = 8.
        int vadjust = (getHeight() - (font.getHeight() * (singleLine ? 1 : getLineCount()))) / 2;
        int vyadjust = y + (vadjust > 0 ? vadjust : 1);
        int startIndex = 0;
        // A single-line label whose text, plus 10, is wider than the widget starts at its last
        // line, showing the end of the text.
        if (singleLine && (font.stringWidth(getFullText()) + 10 > getWidth())) {
            startIndex = lines.length - 1;
        }
        int caretX = 0;
        for (int i = startIndex; i < lines.length; i++) {
            int xadjust = x;
            int borderSize = (getBorderColor() == -1 ? 0 : 0);
            // Alignment 1 indents by 2 pixels, 2 centers the line and 3 puts it against the right
            // edge; other values add no shift.
            switch (alignment) {
                case 1:
                    xadjust += (borderSize + 2);
                    break;
                case 2:
                    xadjust += ((getWidth() - font.stringWidth(lines[i])) / 2);
                    break;
                case 3:
                    xadjust += (getWidth() - font.stringWidth(lines[i]) - borderSize);
                    break;
            }

            // In header mode the first line is trimmed until it is narrower than the screen minus
            // 25 and drawn 1 pixel lower in place of the untrimmed line.
            if ((i == 0) && (headerMode)) {
                String text = lines[i];
                int px = BaseScreen.smallFont.stringWidth(text);
                while (px > Form.screenWidth - 25) {
                    text = text.substring(0, text.length() - 1);
                    px = BaseScreen.smallFont.stringWidth(text);
                }
                if ((active) && (isFocused())) {
                    g.setColor(selectedColor);
                } else {
                    g.setColor(color);
                }
                drawText(g, text, xadjust, vyadjust + 1, getContentWidth(), font, active);
            } else {
                if ((active) && (isFocused())) {
                    g.setColor(selectedColor);
                } else {
                    g.setColor(color);
                }
                drawText(g, lines[i], xadjust, vyadjust, getContentWidth(), font, active);
            }
            // In single-line mode every drawn line stays on the same row.
            if (!singleLine) {
                vyadjust += font.getHeight();
            }
            // Drawing stops once past the screen bottom; the caret is skipped too.
            if (vyadjust > Form.screenHeight) {
                return;
            }
            if (((showCaret) && (active)) || (editable)) {
                // caretX is updated on each drawn line, so it ends just after the last one.
                caretX = xadjust + getFont().stringWidth(lines[i]);
            }
        }
        if (((showCaret) && (active)) || (editable)) {
            // vyadjust is already past the last line of a multi-line label.
            g.drawChar('|', caretX, vyadjust - (singleLine || lines.length == 0 ? 0 : font.getHeight()), Graphics.TOP | Graphics.LEFT);
        }
    }

    public String getFullText() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            b.append(lines[i]);
        }
        return b.toString();
    }

    public Font getFont() {
        return font;
    }

    public void setWidth(int width) {
        // Any explicit width stops setLines from resizing the label.
        autoSize = false;
        super.setWidth(width);
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setFlags(int flags) {
        // With compactFlags set and maxChars above 8, the low four bits are cleared: numeric flags
        // 5 become 0, while PASSWORD (0x10000) is kept.
        if (compactFlags && (maxChars > 8)) {
            this.flags = flags & ~0xf;
        } else {
            this.flags = flags;
        }
    }

    public void setRightAligned(boolean status) {
        rightAligned = status;
    }

    public boolean isRightAligned() {
        return rightAligned;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * A numeric field has flags 5, the value KeyInputScreen accepts only digits for.
     */
    public void setNumeric(boolean numeric) {
        setFlags(numeric ? 5 : 0);
    }

    /**
     * An auto-open field takes typed keys as soon as it is selected, without being opened first.
     */
    public void setAutoOpen(boolean open) {
        autoOpen = open;
    }

    public void setMaxChars(int maxChars) {
        this.maxChars = maxChars;
        // Truncates lines by a running total: with maxChars 10 and lines "abcdef", "ghijkl", "mn",
        // they become "abcdef", "ghij" and "". The height is not changed.
        int charCount = 0;
        for (int i = 0; i < lines.length; i++) {
            int oldCount = charCount;
            charCount += lines[i].length();
            if (charCount > maxChars) {
                lines[i] = (oldCount > maxChars ? "" : lines[i].substring(0, maxChars - oldCount));
            }
        }
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    private int getContentWidth() {
        return getWidth();
    }

    public int getTextWidth() {
        // Width of the joined text in the label's font, plus 2.
        return getFont().stringWidth(getFullText()) + 2;
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
    }

    public void setUnderlined(boolean status) {
        underlined = status;
    }

    public void setMasked(boolean masked) {
        this.masked = masked;
    }

    public boolean isMasked() {
        return masked;
    }
}
