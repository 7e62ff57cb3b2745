/*
 * Builds the privacy statement as one scrolling column of labels whose texts come from localized
 * strings, with general headers, numbered headers, body texts and a three-line list in a fixed
 * order. Each label is added only when its text is non-empty. An invisible one-pixel spacer is
 * placed either at the very top or just before the third general header, and the screen scrolls to
 * it at the end. The constructor's optional first data element picks the spacer's place. The right
 * soft key leaves for screen 10, and every other key goes to the parent screen.
 */
package de.ixmevo;

import de.dranorex.gui.TextLabel;
import de.ixmevo.misc.AppConfig;

/**
 * Shows the privacy statement.
 */
public class PrivacyStatementScreen extends ServiceScreen {
    /**
     * Field initializers run after the superclass constructor returns, so the inherited smallFont
     * and contentWidth are already set here. Both colour arguments are the same value, and the
     * empty text adds nothing visible. The label is kept as a field because the constructor adds
     * it and later passes it to scrollTo.
     */
    private TextLabel spacer = new TextLabel("", 16777215, 16777215, smallFont, contentWidth);

    /**
     * The mode defaults to 0. Only an Integer in data[0] can change it, so null data, an empty
     * array or another object type all keep the spacer before the third part.
     */
    public PrivacyStatementScreen(Object[] data) {
        // Titel
        super(Strings.get("TITLE_TERMS_OF_USE"), -1, false);

        // 1: spacer at the top, 0: spacer before the second part
        int spacerMode = 0;
        // The length check keeps data[0] from throwing on an empty array.
        if ((data != null) && (data.length > 0)) {
            try {
                // A non-Integer element throws ClassCastException here, which the catch swallows,
                // so a wrong argument falls back to mode 0 instead of failing the screen.
                spacerMode = ((Integer) data[0]).intValue();
            } catch (Throwable t) {
                // keep the default position
            }
        }

        // gather items
        TextLabel gHeader1 = new TextLabel(Strings.get("PRIVACY_STATEMENT_GHEADER_1"), 16777215, grayColor, boldFont, contentWidth);
        TextLabel gHeader2 = new TextLabel(Strings.get("PRIVACY_STATEMENT_GHEADER_2"), 16777215, grayColor, boldFont, contentWidth);
        TextLabel gHeader3 = new TextLabel(Strings.get("PRIVACY_STATEMENT_GHEADER_3"), 16777215, grayColor, boldFont, contentWidth);

        TextLabel header1 = new TextLabel(Strings.get("PRIVACY_STATEMENT_HEADER_1"), 0, 16777215, boldFont, contentWidth);
        TextLabel header2 = new TextLabel(Strings.get("PRIVACY_STATEMENT_HEADER_2"), 0, 16777215, boldFont, contentWidth);
        TextLabel header3 = new TextLabel(Strings.get("PRIVACY_STATEMENT_HEADER_3"), 0, 16777215, boldFont, contentWidth);
        TextLabel header4 = new TextLabel(Strings.get("PRIVACY_STATEMENT_HEADER_4"), 0, 16777215, boldFont, contentWidth);
        TextLabel header5 = new TextLabel(Strings.get("PRIVACY_STATEMENT_HEADER_5"), 0, 16777215, boldFont, contentWidth);
        TextLabel header6 = new TextLabel(Strings.get("PRIVACY_STATEMENT_HEADER_6"), 0, 16777215, boldFont, contentWidth);
        TextLabel header7 = new TextLabel(Strings.get("PRIVACY_STATEMENT_HEADER_7"), 0, 16777215, boldFont, contentWidth);
        TextLabel header8 = new TextLabel(Strings.get("PRIVACY_STATEMENT_HEADER_8"), 0, 16777215, boldFont, contentWidth);
        TextLabel header9 = new TextLabel(Strings.get("PRIVACY_STATEMENT_HEADER_9"), 0, 16777215, boldFont, contentWidth);
        TextLabel header10 = new TextLabel(Strings.get("PRIVACY_STATEMENT_HEADER_10"), 0, 16777215, boldFont, contentWidth);
        TextLabel header11 = new TextLabel(Strings.get("PRIVACY_STATEMENT_HEADER_11"), 0, 16777215, boldFont, contentWidth);
        TextLabel header12 = new TextLabel(Strings.get("PRIVACY_STATEMENT_HEADER_12"), 0, 16777215, boldFont, contentWidth);

        TextLabel text1 = new TextLabel(Strings.get("PRIVACY_STATEMENT_TEXT_1"), 0, 16777215, smallFont, contentWidth);
        TextLabel text2 = new TextLabel(Strings.get("PRIVACY_STATEMENT_TEXT_2"), 0, 16777215, smallFont, contentWidth);
        TextLabel text3 = new TextLabel(Strings.get("PRIVACY_STATEMENT_TEXT_3"), 0, 16777215, smallFont, contentWidth);
        TextLabel text4 = new TextLabel(Strings.get("PRIVACY_STATEMENT_TEXT_4"), 0, 16777215, smallFont, contentWidth);
        TextLabel text5 = new TextLabel(Strings.get("PRIVACY_STATEMENT_TEXT_5"), 0, 16777215, smallFont, contentWidth);
        TextLabel text6 = new TextLabel(Strings.get("PRIVACY_STATEMENT_TEXT_6"), 0, 16777215, smallFont, contentWidth);
        TextLabel text7 = new TextLabel(Strings.get("PRIVACY_STATEMENT_TEXT_7"), 0, 16777215, smallFont, contentWidth);
        TextLabel text8 = new TextLabel(Strings.get("PRIVACY_STATEMENT_TEXT_8"), 0, 16777215, smallFont, contentWidth);
        TextLabel text9 = new TextLabel(Strings.get("PRIVACY_STATEMENT_TEXT_9"), 0, 16777215, smallFont, contentWidth);
        TextLabel text10 = new TextLabel(Strings.get("PRIVACY_STATEMENT_TEXT_10"), 0, 16777215, smallFont, contentWidth);
        TextLabel text11 = new TextLabel(Strings.get("PRIVACY_STATEMENT_TEXT_11"), 0, 16777215, smallFont, contentWidth);
        TextLabel text12 = new TextLabel(Strings.get("PRIVACY_STATEMENT_TEXT_12"), 0, 16777215, smallFont, contentWidth);
        TextLabel text13 = new TextLabel(Strings.get("PRIVACY_STATEMENT_TEXT_13"), 0, 16777215, smallFont, contentWidth);
        TextLabel text14 = new TextLabel(Strings.get("PRIVACY_STATEMENT_TEXT_14"), 0, 16777215, smallFont, contentWidth);
        TextLabel text15 = new TextLabel(Strings.get("PRIVACY_STATEMENT_TEXT_15"), 0, 16777215, smallFont, contentWidth);
        TextLabel text16 = new TextLabel(Strings.get("PRIVACY_STATEMENT_TEXT_16"), 0, 16777215, boldFont, contentWidth);

        TextLabel list1 = new TextLabel(Strings.get("PRIVACY_STATEMENT_LIST_1"), 0, 16777215, smallFont, contentWidth);
        TextLabel list2 = new TextLabel(Strings.get("PRIVACY_STATEMENT_LIST_2"), 0, 16777215, smallFont, contentWidth);
        TextLabel list3 = new TextLabel(Strings.get("PRIVACY_STATEMENT_LIST_3"), 0, 16777215, smallFont, contentWidth);

        // spacer used as scroll anchor
        spacer.setFocused(false);
        spacer.setHeight(1);

        // Mode 1 makes the spacer the first widget, so the final scrollTo leaves the view at the
        // top of the statement.
        if (spacerMode == 1) {
            addWidget(spacer, 0, 0);
        }

        // An empty string drops its label entirely, so a locale can omit any section by leaving
        // its text blank. Headers are added with a gap of 5 and body and list texts with 2, and
        // the same pattern repeats for every label below.
        if (gHeader1.getFullText().length() > 0) {
            addWidget(gHeader1, margin, 5);
        }

        if (text1.getFullText().length() > 0) {
            addWidget(text1, margin, 2);
        }

        if (gHeader2.getFullText().length() > 0) {
            addWidget(gHeader2, margin, 5);
        }

        if (text2.getFullText().length() > 0) {
            addWidget(text2, margin, 2);
        }

        if (header1.getFullText().length() > 0) {
            addWidget(header1, margin, 5);
        }

        if (text3.getFullText().length() > 0) {
            addWidget(text3, margin, 2);
        }

        // The three list labels sit between text3 and text4, so they read as part of the first
        // numbered header's section.
        if (list1.getFullText().length() > 0) {
            addWidget(list1, margin, 2);
        }

        if (list2.getFullText().length() > 0) {
            addWidget(list2, margin, 2);
        }

        if (list3.getFullText().length() > 0) {
            addWidget(list3, margin, 2);
        }

        if (text4.getFullText().length() > 0) {
            addWidget(text4, margin, 2);
        }

        if (header2.getFullText().length() > 0) {
            addWidget(header2, margin, 5);
        }

        if (text5.getFullText().length() > 0) {
            addWidget(text5, margin, 2);
        }

        if (header3.getFullText().length() > 0) {
            addWidget(header3, margin, 5);
        }

        if (text6.getFullText().length() > 0) {
            addWidget(text6, margin, 2);
        }

        if (header4.getFullText().length() > 0) {
            addWidget(header4, margin, 5);
        }

        if (text7.getFullText().length() > 0) {
            addWidget(text7, margin, 2);
        }

        if (header5.getFullText().length() > 0) {
            addWidget(header5, margin, 5);
        }

        if (text8.getFullText().length() > 0) {
            addWidget(text8, margin, 2);
        }

        // An empty third general header forces mode 1, so the middle spacer below is skipped. For
        // example, with data {0} and a blank third general header, neither spacer branch adds the
        // spacer.
        if (gHeader3.getFullText().length() <= 0) {
            spacerMode = 1;
        }

        // In mode 0 the spacer is added just before the third general header. This makes the
        // scroll open the screen at that header, with the first two parts above it.
        if (spacerMode == 0) {
            addWidget(spacer, 0, 0);
        }

        // From here to the end, the third part's header and text pairs follow in order, and text16
        // closes the page in the bold font.
        if (gHeader3.getFullText().length() > 0) {
            addWidget(gHeader3, margin, 5);
        }

        if (header6.getFullText().length() > 0) {
            addWidget(header6, margin, 5);
        }

        if (text9.getFullText().length() > 0) {
            addWidget(text9, margin, 2);
        }

        if (header7.getFullText().length() > 0) {
            addWidget(header7, margin, 5);
        }

        if (text10.getFullText().length() > 0) {
            addWidget(text10, margin, 2);
        }

        if (header8.getFullText().length() > 0) {
            addWidget(header8, margin, 5);
        }

        if (text11.getFullText().length() > 0) {
            addWidget(text11, margin, 2);
        }

        if (header9.getFullText().length() > 0) {
            addWidget(header9, margin, 5);
        }

        if (text12.getFullText().length() > 0) {
            addWidget(text12, margin, 2);
        }

        if (header10.getFullText().length() > 0) {
            addWidget(header10, margin, 5);
        }

        if (text13.getFullText().length() > 0) {
            addWidget(text13, margin, 2);
        }

        if (header11.getFullText().length() > 0) {
            addWidget(header11, margin, 5);
        }

        if (text14.getFullText().length() > 0) {
            addWidget(text14, margin, 2);
        }

        if (header12.getFullText().length() > 0) {
            addWidget(header12, margin, 5);
        }

        if (text15.getFullText().length() > 0) {
            addWidget(text15, margin, 2);
        }

        if (text16.getFullText().length() > 0) {
            addWidget(text16, margin, 2);
        }

        // release references
        gHeader1 = null;
        // Only these local references are cleared; the labels passed to addWidget stay wherever
        // the screen keeps them.
        gHeader2 = null;
        gHeader3 = null;
        header1 = null;
        header2 = null;
        header3 = null;
        header4 = null;
        header5 = null;
        header6 = null;
        header7 = null;
        header8 = null;
        header9 = null;
        header10 = null;
        header11 = null;
        header12 = null;
        text1 = null;
        text2 = null;
        text3 = null;
        text4 = null;
        text5 = null;
        text6 = null;
        text7 = null;
        text8 = null;
        text9 = null;
        text10 = null;
        text11 = null;
        text12 = null;
        text13 = null;
        text14 = null;
        text15 = null;
        text16 = null;
        list1 = null;
        list2 = null;
        list3 = null;

        // Sets the status bar to the back command; the right soft key itself is handled in
        // keyPressed below.
        setStatusText(cmdBack, -3);

        // scroll to the spacer
        scrollTo(spacer);
    }

    /**
     * The right soft key opens screen 10 with an Integer 10 and a Short 9. It returns before
     * super.keyPressed, so the parent's handling of that key never runs as well. Every other key
     * code falls through to the parent.
     */
    public void keyPressed(int keyCode) {
        if (keyCode == AppConfig.rightSoftKey) {
            app.showScreen(10, new Object[]{new Integer(10),
                        new Short((short) 9)
                    });
            return;
        }
        super.keyPressed(keyCode);
    }
}
