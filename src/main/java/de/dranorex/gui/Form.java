/*
 * Shows a full-screen MIDP canvas holding a vertical list of Widgets, with selection, scrolling,
 * key and pointer input and layered painting. layoutItems sets the list rectangle, measureContent
 * totals item heights, and paint walks the items and skips any outside the visible window. The
 * list is painted in one of three ways: as a plain screen, in split mode as a rounded dialog over
 * a KeyInputScreen's parentForm, or in side mode as a panel over a WrapperScreen's returnScreen.
 * Key input goes through keyPressed, then dispatchKey (listener and focused-widget flags), then
 * moveSelection, which uses findNextSelectable and isItemVisible and adjusts scrollOffset. Screen
 * size and margins are static, so every form shares the values last written by layoutItems.
 */
package de.dranorex.gui;

import de.ixmevo.BaseScreen;
import de.ixmevo.DisplayCanvas;
import de.ixmevo.KeyInputScreen;
import de.ixmevo.ServiceScreen;
import de.ixmevo.WrapperScreen;
import de.ixmevo.misc.AppConfig;
import de.dranorex.event.IndexMapper;
import de.dranorex.event.IntListener;
import de.dranorex.misc.GraphicsHelper;
import de.dranorex.misc.ImageLoader;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Form extends Canvas {

    /**
     * Only scrollTo reads this: when its height is positive, it replaces listTop as the amount
     * taken off the scroll offset.
     */
    public Container header = null;

    public static int foregroundColor = 3368449;
    public static int itemColor = 10150929;
    public static int mutedColor = 12439516;

    /**
     * Holds -1 from construction and is not read anywhere in this class.
     */
    private int pendingIndex = -1;
    /**
     * the screen's background color
     */
    private int backgroundColor;

    public TextLabel loadingLabel;

    /**
     * the vector of all items
     */
    public Vector items;

    public static int screenWidth;
    public static int screenHeight;

    public int listWidth;
    public int listHeight;
    public int listTop;
    public int listLeft;

    /**
     * index of the currently selected (or focused) item.
     */
    public int selectedIndex;
    public int previousIndex;

    /**
     * scroll offset
     */
    public int scrollOffset;

    /**
     * Total scrollable height (height plus margin of each item). addItem grows it while the form
     * is shown, measureContent recomputes it, and side-mode layout overwrites it with
     * sideContentHeight.
     */
    private int contentHeight;
    /**
     * Sum of height plus margin of all disabled items. Those items are drawn above the scrolling
     * area, which starts this far down.
     */
    public int pinnedHeight;

    public int gap = 5;
    public int lineGap = 10;

    /**
     * the horizontal frame margin.
     */
    public static int marginX;
    public static int marginY;

    /**
     * Subtracted from the list height by layoutItems, but only while bottomBar is set.
     */
    public int bottomReserved = 0;

    /**
     * While true, paint returns at once and draws nothing.
     */
    public boolean suspended;

    public boolean sideMode = false;
    public boolean splitMode = false;
    public boolean menuOpen = false;
    /**
     * Horizontal position of the side panel. It also caps how wide the panel may grow in
     * layoutItems.
     */
    public int sideX = 0;
    /**
     * Lifts the side panel this many pixels above its normal bottom-anchored position.
     */
    public int sideBottomGap = 0;
    private int sideContentHeight = 0;
    private int sideHeight = 0;

    /**
     * When true, the footer with labelL and labelR is drawn on top of the list.
     */
    boolean showHints = true;

    /**
     * When set, this image is tiled over the whole screen after the items, above everything except
     * dialog, menu, bottom bar and hints.
     */
    public Image maskImage = null;

    public DialogPanel dialog = null;
    public Menu menu = null;

    protected Image badgeImage = null;
    /**
     * Gates the scrollbar only in normal mode; split and side modes decide on content height
     * alone.
     */
    private boolean scrollbarEnabled;
    /**
     * Set by addFocusContainer. keyPressed can move focus back to it on LEFT or RIGHT.
     */
    private LayoutPanel activeContainer;

    public static ImageLoader imageLoader;
    public static Display display;

    protected TextLabel spareLabel = null;

    /**
     * Asked first for every non-zero game action. Its consumedFlag bit stops all further key
     * handling.
     */
    private IndexMapper keyListener;
    /**
     * Receives the raw key code after all other handling, unless the key was consumed earlier.
     */
    private IntListener commandListener;

    public Widget focused;

    /**
     * Painted at the bottom of the screen in normal mode, and in split mode the parent form's bar
     * is painted the same way.
     */
    public Widget bottomBar = null;
    /**
     * Values 1 and 2 both draw the bar at the bottom edge; any other value leaves the bar
     * unpainted.
     */
    public short bottomAlign = 1;

    /**
     * Bit flags returned by mapValue and mapIndex. flashFlag makes the selection flash. consumedFlag
     * consumes the key and stops selection movement.
     */
    public final short flashFlag = 1;
    public final short consumedFlag = 2;

    public Button refreshButton;

    /**
     * Becomes true the first time paintHints runs, so the two labels are attached to the footer
     * only once.
     */
    public boolean hintsReady = false;
    /**
     * Takes screenWidth as it stands when the instance is built, which is the value the static
     * block measured.
     */
    public LayoutPanel footer = new LayoutPanel(screenWidth, -1, -1, 2);
    public TextLabel labelL = new TextLabel("", 0xFFFFFF, BaseScreen.boldFont);
    public TextLabel labelR = new TextLabel("", 0xFFFFFF, BaseScreen.boldFont);

    /**
     * When set, size queries and repaint requests go to this canvas instead of to the form itself.
     */
    private DisplayCanvas displayCanvas = null;

    /**
     * Set when a paint starts; only the normal-mode branch clears it again in its finally block.
     */
    public static boolean painting;

    /**
     * While true, paint returns without drawing.
     */
    static boolean disposed;

    static {
        // A throwaway full-screen instance is created only to read the canvas size. While it is
        // built, marginX is still 0, because the margins are assigned after it.
        Form probe = new Form(0);
        screenWidth = probe.getWidth();
        screenHeight = probe.getHeight();
        painting = false;
        disposed = false;
        marginX = 10;
        marginY = 0;
    }

    public void setSplitMode(boolean splitMode) {
        this.splitMode = splitMode;
        layoutItems();
    }

    public void setScrollbarEnabled(boolean scrollbarEnabled) {
        this.scrollbarEnabled = scrollbarEnabled;
    }

    /**
     * Instantiates a panel, using the specified background color.
     *
     * @param color background color to be drawn
     */
    public Form(int color) {
        // Full-screen mode is switched on before layoutItems, so the first measured size covers
        // the whole display.
        setFullScreenMode(true);
        // A capacity of 0 with increment 1 makes the vector grow one slot at a time.
        setItems(new Vector(0, 1));
        backgroundColor = color;
        String loadingText = "loading";
        // Any exception from layout or label creation is swallowed, which can leave loadingLabel
        // null. paintLoading would then fail on it.
        try {
            layoutItems();
            // The label width works out as four sixths of the screen minus 6. For a 240 px screen:
            // 240/6 = 40, 40*4 = 160, minus 6 gives 154.
            loadingLabel = new TextLabel(loadingText, 0x000000,
                    -1, BaseScreen.smallFont, screenWidth / 6 * 4 - 6);
            loadingLabel.setAlignment(2);
        } catch (Throwable t) {
        }
    }

    /**
     * Adds a widget to the end of the list.
     *
     * @param item
     */
    public final void addItem(Widget item) {
        getItems().addElement(item);
        // The first added item whose isFocused() is true takes focus and sets selectedIndex, but
        // only while nothing is focused yet.
        if ((focused == null) && item.isFocused()) {
            focused = item;
            selectedIndex = getItems().size() - 1;
        }
        // Tops are assigned here only while the form is on screen. Example: contentHeight 100,
        // margin 5, height 20 gives top 105 and contentHeight 125.
        if (isShown()) {
            item.setTop(contentHeight + item.getMargin());
            contentHeight += item.getMargin() + item.getHeight();
        }
    }

    public final void addWidget(Widget item, int x, int y) {
        // x becomes the item's horizontal padding and y its vertical margin above, as both paint
        // and addItem use them.
        item.setPadding(x);
        item.setMargin(y);
        addItem(item);
    }

    /**
     * Removes a widget from the list of items.
     *
     * @param item
     */
    public final void removeWidget(Widget item) {
        getItems().removeElement(item);
        // Removing any item resets the scroll to 0 and selects the first focusable item. If none
        // is focusable, selectedIndex becomes 0 and a removed focused item leaves no focus behind.
        if (focused == item) {
            focused = null;
        }
        selectFirstItem();
    }

    public void removeItemsFrom(int idToRemoveFrom) {
        if (!getItems().isEmpty()) {
            // The loop removes every item whose value is at least the given id. Each removal also
            // resets scroll and selection through removeWidget.
            for (int i = 0; i < getItems().size(); i++) {
                Widget item = ((Widget) getItems().elementAt(i));
                if (item.getValue() >= idToRemoveFrom) {
                    removeWidget(item);
                    // Stepping back keeps i on the element that shifted into the slot just
                    // vacated.
                    i--;
                }
            }
        }
    }

    /**
     * Draws all components.
     *
     * @param g
     */
    public void paint(Graphics g) {
        // Important: check if we are suspended
        if (suspended) {
            return;
        }
        if (disposed) {
            return;
        }
        // The three branches below are exclusive, and split mode is checked first, so it wins when
        // both mode flags are set.
        painting = true;

        if (splitMode) {
            // the list is drawn as a dialog above the parent form
            ((KeyInputScreen) this).parentForm.paint(g);
            measureContent();
            g.setClip(0, 0, getWidth(), getHeight());
            layoutItems();
            g.setColor(8421504);
            g.setClip(listLeft, listTop, listWidth, listHeight + 3);
            GraphicsHelper.fillGradientRoundRect(g, listLeft, listTop, listWidth, listHeight + 15, 20,
                    ServiceScreen.panelColor, 0xFFFFFF, 0xFFFFFF, 200);
            g.setColor(0);
            g.drawRoundRect(listLeft, listTop, listWidth - 1, listHeight + 15, 20, 20);
            int y = listTop + 2;
            //loop thru widgets list
            for (int i = 0; i < getItems().size(); i++) {
                Widget item = (Widget) getItems().elementAt(i);
                if (item.isEnabled() == false) {
                    // Disabled items are pinned. They are drawn at their unscrolled y inside a
                    // clip covering the top of the dialog.
                    g.setClip(listLeft, listTop, listWidth, listTop + 1 + pinnedHeight);
                    // An item is drawn if its top lies inside the clip, if its bottom lies inside,
                    // or if it spans the whole clip. Example: clip 20..120, item 10..60 passes the
                    // second test.
                    if (((y >= g.getClipY()) && (y <= g.getClipY()
                            + g.getClipHeight()))
                            || (((y + +item.getHeight() + item.getMargin()) >= g.getClipY())
                            && ((y + +item.getHeight() + item.getMargin()) <= g.getClipY()
                            + g.getClipHeight()))
                            || ((y < g.getClipY())
                            && ((y + +item.getHeight() + item.getMargin()) > g.getClipY()
                            + g.getClipHeight()))) {
                        item.paint(this, g, listLeft + item.getPadding(), y + item.getMargin(), i == selectedIndex);
                    }
                } else {
                    // Enabled items scroll, and their clip starts below the pinned block.
                    g.setClip(listLeft, pinnedHeight + 2, listWidth, listHeight - pinnedHeight + listTop);
                    // The selected item and a visible previous item skip this window test, but
                    // must still pass the clip test below.
                    if (((y - scrollOffset + +item.getHeight()) > 0
                            && (y - scrollOffset) <= listHeight + listTop)
                            || i == selectedIndex
                            || (i == previousIndex && item.isVisible())) {
                        int graphY = y - scrollOffset;

                        if (((graphY >= g.getClipY()) && (graphY
                                <= g.getClipY() + g.getClipHeight()))
                                || (((graphY + +item.getHeight() + item.getMargin()) >= g.getClipY())
                                && ((graphY + +item.getHeight() + item.getMargin()) <= g.getClipY()
                                + g.getClipHeight()))
                                || ((graphY < g.getClipY())
                                && ((graphY + +item.getHeight() + item.getMargin()) > g.getClipY()
                                + g.getClipHeight()))) {
                            item.paint(this, g, g.getClipX() + item.getPadding(), graphY
                                    + item.getMargin(), i == selectedIndex);
                        }
                    }
                }
                y += item.getHeight() + item.getMargin();
            }
            if (contentHeight > listHeight - pinnedHeight) {
                paintScrollbar(g);
            }
            if (showHints) {
                paintHints(g);
            }
            Widget parentBar = ((KeyInputScreen) this).parentForm.bottomBar;
            if (parentBar != null) {
                parentBar.paint(this, g, 0, getHeight() - parentBar.getHeight(), false);
            }
            if ((menu != null) && menu.isActive()) {
                menu.paint(this, g, 0, 0, false);
            }
        } else if (sideMode) {
            // the list is drawn as a side panel above the parent form
            ((WrapperScreen) this).returnScreen.paint(g);
            layoutItems();
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(foregroundColor);
            // The panel is anchored near the bottom. Example: height 320, sideHeight 160,
            // sideBottomGap 0 gives y = 320 - 160 - 20 = 140.
            int y = getHeight() - sideHeight - 20 - sideBottomGap;
            GraphicsHelper.fillGradientRoundRect(g, sideX + 2, y, listWidth, sideHeight, 20,
                    ServiceScreen.sidePanelColor, ServiceScreen.sideBorderColor,
                    ServiceScreen.sideBorderColor, 200);
            g.setColor(0);
            g.drawRect(sideX + 2, y, listWidth, sideHeight);
            g.setClip(sideX + 2, y, listWidth - 4, sideHeight);
            for (int i = 0; i < getItems().size(); i++) {
                Widget item = (Widget) getItems().elementAt(i);
                if (((y - scrollOffset + +item.getHeight()) > 0
                        && (y - scrollOffset) <= listHeight + listTop - 10)
                        || i == selectedIndex
                        || (i == previousIndex && item.isVisible())) {
                    int graphY = y - scrollOffset;

                    if (((graphY >= g.getClipY()) && (graphY
                            <= g.getClipY() + g.getClipHeight()))
                            || (((graphY + +item.getHeight() + item.getMargin()) >= g.getClipY())
                            && ((graphY + +item.getHeight() + item.getMargin()) <= g.getClipY()
                            + g.getClipHeight()))
                            || ((graphY < g.getClipY())
                            && ((graphY + +item.getHeight() + item.getMargin()) > g.getClipY()
                            + g.getClipHeight()))) {
                        item.paint(this, g, sideX + 2 + item.getPadding(), graphY, i == selectedIndex);
                    }
                }
                // Side mode stacks items by height alone; margins are neither added here nor used
                // in the paint call.
                y += item.getHeight();
            }
            // In side mode the scrollbar depends on sideContentHeight, not on scrollbarEnabled.
            if (sideContentHeight > listHeight) {
                paintScrollbar(g);
            }
        } else {
            layoutItems();
            // draw the background
            try {
                // Heights are recomputed before drawing, so pinnedHeight and contentHeight match
                // the current items even if items were added while hidden.
                measureContent();
                g.setColor(backgroundColor);
                g.fillRect(0, 0, getWidth(), getHeight());
                int y = listTop;
                //loop thru widgets list
                for (int i = 0; i < getItems().size(); i++) {
                    Widget item = (Widget) getItems().elementAt(i);
                    if (item.isEnabled() == false) {
                        // Pinned items are clipped to the band from listTop down by pinnedHeight,
                        // and scrollOffset is not applied to them.
                        g.setClip(0, listTop, getWidth(), pinnedHeight);
                        if (((y >= g.getClipY()) && (y <= g.getClipY()
                                + g.getClipHeight()))
                                || (((y + +item.getHeight() + item.getMargin()) >= g.getClipY())
                                && ((y + +item.getHeight() + item.getMargin()) <= g.getClipY()
                                + g.getClipHeight()))
                                || ((y < g.getClipY())
                                && ((y + +item.getHeight() + item.getMargin()) > g.getClipY()
                                + g.getClipHeight()))) {
                            item.paint(this, g, 0 + item.getPadding(), y + item.getMargin(), i == selectedIndex);
                        }
                    } else {
                        // Scrolling items are clipped below the pinned band; the width excludes
                        // the last pixel column.
                        g.setClip(0, pinnedHeight, listWidth - 1, listHeight);
                        if (((y - scrollOffset + +item.getHeight()) > 0
                                && (y - scrollOffset) <= listHeight)
                                || i == selectedIndex
                                || (i == previousIndex && item.isVisible())) {
                            int graphY = y - scrollOffset;

                            if (((graphY >= g.getClipY()) && (graphY
                                    <= g.getClipY() + g.getClipHeight()))
                                    || (((graphY + +item.getHeight() + item.getMargin()) >= g.getClipY())
                                    && ((graphY + +item.getHeight() + item.getMargin()) <= g.getClipY()
                                    + g.getClipHeight()))
                                    || ((graphY < g.getClipY())
                                    && ((graphY + +item.getHeight() + item.getMargin()) > g.getClipY()
                                    + g.getClipHeight()))) {
                                item.paint(this, g, item.getPadding(), graphY
                                        + item.getMargin(), i == selectedIndex);
                            }
                        }
                    }
                    y += item.getHeight() + item.getMargin();
                }
                g.setClip(0, 0, getWidth(), getHeight());
                if (scrollbarEnabled && (contentHeight > listHeight)) {
                    paintScrollbar(g);
                }
                // Layers are drawn in this order: loading box, badge, mask, dialog, menu, bottom
                // bar, hints, each over the ones before it.
                if (AppConfig.loading) {
                    paintLoading(g);
                }
                if ((this instanceof ServiceScreen) && (AppConfig.badgeCount > 0)) {
                    // The badge text width plus 5 px sets how far from the right edge the text
                    // starts; the image sits to its left.
                    int addW = BaseScreen.boldFont.stringWidth(" "
                            + AppConfig.badgeCount) + 5;
                    // The badge image is centred in the title bar. Example: title bar 30, image 20
                    // gives addY 5.
                    int addY = (((ServiceScreen) this).titleBar.getHeight()
                            - (badgeImage != null ? badgeImage.getHeight() : 0)) / 2;
                    if (badgeImage != null) {
                        g.drawImage(badgeImage, screenWidth
                                - badgeImage.getWidth() - addW, addY,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    g.setFont(BaseScreen.boldFont);
                    g.setColor(0);
                    g.drawString(" " + AppConfig.badgeCount, screenWidth - addW,
                            addY, Graphics.TOP | Graphics.LEFT);
                }
                if (maskImage != null) {
                    // Each direction gets two extra tiles to cover any remainder. Example: 240 px
                    // wide with 50 px tiles gives 240/50 + 2 = 6 columns.
                    for (int i = 0;
                            i < screenWidth / maskImage.getWidth() + 2; i++) {
                        for (int j = 0;
                                j < screenHeight / maskImage.getHeight() + 2; j++) {
                            g.drawImage(maskImage, i * maskImage.getWidth(), j
                                    * maskImage.getHeight(),
                                    0);
                        }
                    }
                }
                if (dialog != null) {
                    dialog.paint(this, g, 0, 0, false);
                }
                if ((menu != null) && menu.isActive()) {
                    menu.paint(this, g, 0, 0, false);
                }
                if (this.bottomBar != null) {
                    switch (bottomAlign) {
                        case 1:
                            this.bottomBar.paint(this, g, 0, this.getHeight()
                                    - this.bottomBar.getHeight(), false);
                            break;
                        case 2:
                            this.bottomBar.paint(this, g, 0, this.getHeight()
                                    - this.bottomBar.getHeight(), false);
                            break;
                    }
                }
                if (showHints) {
                    paintHints(g);
                }
            } catch (Exception e) {
                return;
            } finally {
                painting = false;
            }
        }
    }

    public int getHeight() {
        // Delegating here means every size-based calculation in this class follows displayCanvas
        // once setCanvas has been called.
        return (displayCanvas != null ? displayCanvas.getHeight()
                : super.getHeight());
    }

    public int getWidth() {
        return (displayCanvas != null ? displayCanvas.getWidth()
                : super.getWidth());
    }

    public void setMaskVisible(boolean mode) {
        try {
            // Passing false clears the mask. If loading the image throws, the assignment is
            // skipped and the previous mask stays.
            Image resource = (mode ? Image.createImage(getClass()
            .getResourceAsStream("/mask.png"))
            : null);
            maskImage = resource;
        } catch (Throwable e) {
        }
        requestRepaint();
    }

    public void layoutItems() {
        // These statics are shared by all forms, so each layout pass overwrites the size other
        // forms read.
        screenWidth = getWidth();
        screenHeight = getHeight();
        int left = marginX;
        int top = marginY;
        int height;
        int width;
        if (splitMode) {
            // divide screen
            height = getHeight() * 70 / 100;
            width = getWidth() - 8;
            if (((KeyInputScreen) this).dialogHeight > 0) {
                height = ((KeyInputScreen) this).dialogHeight;
            }
            top = (getHeight() - height);
            if (((KeyInputScreen) this).parentForm.bottomBar != null) {
                top -= ((KeyInputScreen) this).parentForm.bottomBar.getHeight() + 2;
            }
            left = 4;
        } else if (sideMode == true) {
            sideContentHeight = 0;
            sideHeight = getHeight() / 2;
            height = sideHeight;
            // The panel starts at half the screen width plus 4 and widens to the widest TextLabel,
            // capped so it does not pass the right edge from sideX.
            width = screenWidth / 2 + 4;
            for (int i = 0; i < getItems().size(); i++) {
                Widget item = (Widget) getItems().elementAt(i);
                sideContentHeight += item.getHeight();
                if (item instanceof TextLabel) {
                    TextLabel label = ((TextLabel) item);
                    if (label.getTextWidth() > width) {
                        width = label.getTextWidth();
                        if (width
                                + (sideMode == true ? sideX : marginX) > screenWidth) {
                            width = screenWidth - (sideMode == true ? sideX : marginX);
                        }
                    }
                }
            }
            // 10 px of slack is added, and the panel grows to fit its content up to 92 percent of
            // the screen width (220 for 240 px), not of the height.
            sideContentHeight += 10;
            if (sideContentHeight > height) {
                int maxHeight = getWidth() * 92 / 100;
                height = sideContentHeight;
                if (height > maxHeight) {
                    height = maxHeight;
                }
            }
            sideHeight = height;
            contentHeight = sideContentHeight;
            // The panel is bottom-anchored, and sideBottomGap lifts it further.
            top = (getHeight() - height) - sideBottomGap;
        } else {
            width = getWidth();
            height = getHeight();
            if (bottomBar != null) {
                // In normal mode the list fills the screen, less bottomReserved when a bottom bar
                // exists. listLeft and listTop take marginX and marginY.
                height = height - this.bottomReserved;
            }
        }
        listWidth = width;
        listHeight = height;
        listTop = top;
        listLeft = left;
    }

    public void paintHints(Graphics g) {
        if (hintsReady == false) {
            // 1 and 3 are passed to addChild with the left and right labels; the hintsReady check
            // stops them from being added twice.
            footer.addChild(labelL, 1);
            footer.addChild(labelR, 3);
            hintsReady = true;
        }
        footer.paint(this, g, 0, this.getHeight() - footer.getHeight(), false);
    }

    public void paintLoading(Graphics g) {
        String label = "< < < loading > > >";
        g.setColor(foregroundColor);
        // An outer box 2 px larger on each side frames the inner box. Example: 240 px gives outer
        // x 22, width 196 and inner x 24, width 192.
        g.fillRoundRect((screenWidth / 10) - 2, (screenHeight / 2) - 20 - 2,
                (screenWidth / 10) * 8 + 4, 34, 5, 5);
        g.setColor(itemColor);
        g.fillRoundRect(screenWidth / 10, (screenHeight / 2) - 20,
                (screenWidth / 10) * 8, 30, 5, 5);
        g.setColor(foregroundColor);
        loadingLabel.paint(this, g, 3 + screenWidth / 6,
                (screenHeight / 2)
                - (BaseScreen.smallFont.getHeight() / 2) - 5, false);
    }

    private void paintScrollbar(Graphics g) {
        int trackSize = (listHeight - pinnedHeight + listTop);
        int scrollExtent = (contentHeight - pinnedHeight + listTop);
        // The bar length is track squared over extent. Example: track 300 and content 600 give a
        // 150 px bar, and scrollOffset 300 moves it (300*150/300) 150 px down, to the bottom.
        int barsize = trackSize * trackSize / scrollExtent;
        int offset = scrollOffset * (trackSize - barsize)
                / (contentHeight - listHeight);
        if (sideMode) {
            // Side mode works out length and position again from sideContentHeight and draws a
            // track, a frame and the bar at the panel's right edge.
            trackSize = listHeight;
            barsize = trackSize * trackSize / sideContentHeight;
            offset = scrollOffset * (trackSize - barsize)
                    / (sideContentHeight - listHeight);
            g.setColor(itemColor);
            g.fillRect(sideX + listWidth - 5, listTop + offset, 3, trackSize);
            g.setColor(foregroundColor);
            g.drawRect((sideMode ? sideX : marginX) + listWidth - 5,
                    listTop + 5, listWidth - 5, listTop + 5 + trackSize);
            g.fillRect(sideX + listWidth - 5, listTop + offset, 3, barsize);
        } else {
            g.setColor(8421504);
            // Normal and split modes draw only a 3 px bar at the screen's right edge, starting
            // below the pinned band.
            g.fillRect(getWidth() - 3, pinnedHeight + offset, 3, barsize);
        }
    }

    /**
     * An index outside the list or a hidden item is never visible. A cyclic LayoutPanel always
     * counts as visible, so focus moves onto it without scrolling. Any other item must lie wholly
     * between pinnedHeight and listHeight once scrAdd is taken from its top.
     */
    private boolean isItemVisible(int index, int scrAdd) {
        if ((index >= 0) && (index < getItems().size())) {
            Widget item = (Widget) getItems().elementAt(index);
            if (item.isVisible() == false) {
                return false;
            }
            int graphY = item.getTop() - scrAdd;
            if ((item instanceof LayoutPanel)
                    && (((LayoutPanel) item).isCyclic())) {
                return true;
            }
            if (sideMode) {
                // In side mode the bounds move up by sideBottomGap to match the bottom-anchored
                // panel.
                return (graphY >= (listTop - sideBottomGap))
                        && ((graphY + item.getHeight()) <= (listHeight
                        + listTop - sideBottomGap));
            }
            return (graphY >= pinnedHeight)
                    && ((graphY + (item).getHeight()) <= listHeight);
        }
        return false;
    }

    public int findNextSelectable(int direction) {
        // bits 2 and 4 search forward, bit 1 searches backward
        if ((direction & 6) > 0) {
            for (int i = selectedIndex + 1; i < getItems().size(); i++) {
                Widget item = (Widget) getItems().elementAt(i);
                if (item.isFocused() && item.isVisible()) {
                    return i;
                }
            }
        }
        if ((direction & 1) > 0) {
            for (int i = selectedIndex - 1; i >= 0; i--) {
                Widget item = (Widget) getItems().elementAt(i);
                if (item.isFocused() && item.isVisible()) {
                    return i;
                }
            }
        }
        return -1;
    }

    private final void moveSelection(int dir) {
        // Game keys D and C act as up and down; every action other than up and down is ignored.
        if (dir == Canvas.GAME_D) {
            dir = Canvas.UP;
        }
        if (dir == Canvas.GAME_C) {
            dir = Canvas.DOWN;
        }

        if ((dir != Canvas.UP) && (dir != Canvas.DOWN)) {
            return;
        }
        previousIndex = selectedIndex;
        int index = findNextSelectable(dir);
        // KeyInputScreen forms move the selection without scrolling. A LayoutPanel that gains
        // focus gets setSelected(1).
        if ((this instanceof KeyInputScreen) && (index != -1)) {
            selectedIndex = index;
            focused = (Widget) getItems().elementAt(index);
            if (focused instanceof LayoutPanel) {
                ((LayoutPanel) focused).setSelected(1);
            }
            return;
        }
        // If the target is already fully visible, only the selection moves, and the old and new
        // items are refreshed.
        if ((index != -1) && isItemVisible(index, 0)) {
            selectedIndex = index;
            focused = (Widget) getItems().elementAt(index);
            ((Widget) getItems().elementAt(previousIndex)).refresh();
            focused.refresh();
            return;
        }
        // Otherwise the list scrolls by a quarter of listHeight. Example: listHeight 200 and
        // contentHeight 220 give 50, clamped to 220 - 200 = 20.
        int scrAdd = scrollOffset;
        if (dir == Canvas.DOWN && (scrollOffset - listTop + listHeight) <= contentHeight) {
            scrollOffset += listHeight / 4;
            if (scrollOffset > contentHeight - listHeight) {
                scrollOffset = contentHeight - listHeight;
            }
        }
        // The list still scrolls when no target exists (-1), so the keys can reveal content past
        // the last selectable item.
        if (dir == Canvas.UP) {
            scrollOffset -= listHeight / 4;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        // scrAdd now holds the scroll change, and the visibility test uses it to predict positions
        // after the shift.
        scrAdd = scrollOffset - scrAdd;
        if (isItemVisible(index, scrAdd)) {
            selectedIndex = index;
            focused = (Widget) getItems().elementAt(index);
        } else if (index != -1) {
            Widget item = (Widget) getItems().elementAt(index);
            int graphY = item.getTop() - scrAdd;
            // A target only partly inside the window is still selected if it overlaps the band
            // between pinnedHeight and listHeight.
            if ((graphY < listHeight && (graphY + item.getHeight()) > pinnedHeight)) {
                focused = item;
                selectedIndex = index;
            }
        }
        // Stored tops are kept in screen coordinates, so every item is shifted by the scroll
        // change. itemAt relies on these shifted tops.
        for (int i = 0; i < getItems().size(); i++) {
            Widget item = (Widget) getItems().elementAt(i);
            item.setTop(item.getTop() - scrAdd);
        }
        requestRepaint();
    }

    /**
     * Synchronized because wait requires the monitor. The calling thread is blocked for about 150
     * ms between the highlighted and the normal redraw.
     */
    private final synchronized void flashSelection() {
        previousIndex = selectedIndex;
        focused.refresh();
        // serviceRepaints forces the highlighted frame onto the screen before the pause.
        serviceRepaints();
        try {
            wait(150);
        } catch (InterruptedException e) {
        }
        focused.redraw();
        serviceRepaints();
    }

    public final void refresh() {
        requestRepaint();
    }

    public void setCanvas(DisplayCanvas canvas) {
        this.displayCanvas = canvas;
    }

    public void requestRepaint() {
        if (displayCanvas != null) {
            displayCanvas.repaint();
        } else {
            repaint();
        }
    }

    public void repaintArea(int x, int y, int width, int height) {
        if (displayCanvas != null) {
            displayCanvas.repaint(x, y, width, height);
        } else {
            repaint(x, y, width, height);
        }
    }

    /**
     * moves the focus or triggers some action using the key codes.
     *
     * @param keyCode key code.
     */
    public void keyPressed(int keyCode) {
        int c = 0;
        try {
            // getGameAction can throw for key codes it does not recognise; c then stays 0, and
            // only the raw key code matters below.
            c = getGameAction(keyCode);
        } catch (Throwable t) {
        }

        dispatchKey(keyCode, c);

        if (activeContainer != null && activeContainer != focused) {
            if ((c == Canvas.LEFT) || (c == Canvas.RIGHT)) {
                // When the active container answers LEFT or RIGHT with exactly 2, focus goes back
                // to it and scrolling resets to the top.
                if (activeContainer.mapValue(c) == 2) {
                    scrollOffset = 0;
                    selectedIndex = getItems().indexOf(activeContainer);
                    focused = activeContainer;
                    requestRepaint();
                }
            }
        }
        requestRepaint();
    }

    /**
     * dispatches the key/direction event.
     *
     * @param keyCode
     * @param c
     */
    public final void dispatchKey(int keyCode, int c) {
        int keyFlags = 0;
        if ((c != 0) && (keyListener != null)) {
            // The form's listener sees the game action first. A result of 0 lets the focused
            // widget decide instead.
            keyFlags = keyListener.mapIndex(c);
        }
        // A consumed key returns here, skipping the focused widget, FIRE notification, movement
        // and the command listener.
        if ((keyFlags & consumedFlag) > 0) {
            return;
        }

        if (focused != null) {
            if (keyFlags == 0) {
                // The focused widget is asked even when c is 0.
                keyFlags = focused.mapValue(c);
            }
            if ((keyFlags & flashFlag) > 0) {
                flashSelection();
            }
        }
        // FIRE notifies the focused widget's listener after any flash has finished.
        if ((focused != null) && (c == Canvas.FIRE)) {
            focused.notifyListener(focused);
        }

        // Arrow movement is skipped when consumedFlag is set, except when the focused widget is taller
        // than the screen, so arrows can still scroll through it.
        if (getItems().size() > 0 && ((keyFlags & consumedFlag) == 0 || (focused != null && focused.getHeight() > this.getHeight()))) {
            moveSelection(c);
        }

        // The command listener gets the raw key code last, after any movement has been applied.
        if ((keyCode != 0) && (commandListener != null)) {
            commandListener.onValue(keyCode);
        }
    }

    public void keyRepeated(int keyCode) {
        // A held key repeats the full press handling on every repeat.
        keyPressed(keyCode);
        super.keyRepeated(keyCode);
    }

    public void hideNotify() {
        super.hideNotify();
    }

    public void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
    }

    public void showNotify() {
        super.showNotify();
    }

    public final void selectFirstItem() {
        scrollOffset = 0;
        // If no item is focusable, focused is left as it was and selectedIndex stays 0.
        selectedIndex = 0;
        for (int i = 0; i < getItems().size(); i++) {
            if (((Widget) getItems().elementAt(i)).isFocused()) {
                focused = (Widget) getItems().elementAt(i);
                selectedIndex = i;
                break;
            }
        }
    }

    public final void scrollTo(Widget item) {
        if (item == null) {
            return;
        }
        scrollOffset = 0;
        selectedIndex = 0;
        int offset = 0;
        // The offset adds height plus margin of each item before the target. If the target is not
        // found, selectedIndex ends on the last item and the offset is the total height.
        for (int i = 0; i < items.size(); i++) {
            selectedIndex = i;
            Widget currItem = (Widget) items.elementAt(i);
            if (currItem == item) {
                break;
            }
            offset += currItem.getHeight() + currItem.getMargin();
        }
        scrollOffset = offset;

        // The header adjustment is applied after the listTop one and replaces it. Example: offset
        // 300, listTop 20, header 40 gives scrollOffset 260.
        if ((this.listTop) > 0) {
            scrollOffset = offset - this.listTop;
        }

        if ((this.header != null) && (this.header.getHeight() > 0)) {
            scrollOffset = offset - header.getHeight();
        }
    }

    /**
     * contentHeight sums every item's height plus margin. pinnedHeight sums only the disabled
     * items, which paint draws at fixed positions without applying scrollOffset.
     */
    public final void measureContent() {
        contentHeight = 0;
        pinnedHeight = 0;
        for (int i = 0; i < getItems().size(); i++) {
            //loop thru widgets list
            Widget item = (Widget) getItems().elementAt(i);
            contentHeight += item.getHeight() + item.getMargin();
            if (item.isEnabled() == false) {
                pinnedHeight += item.getHeight() + item.getMargin();
            }
        }
    }

    public final Widget getFocused() {
        return focused;
    }

    public final void setFocus(Widget item) {
        // A null item only clears focus; scrolling stays untouched.
        if (item == null) {
            focused = null;
            return;
        }
        if (focused != null) {
            focused.refresh();
        }
        // An item not in the list keeps the current focus, yet the loop below still runs.
        int i = items.indexOf(item);
        if (i != -1) {
            focused = item;
            selectedIndex = i;
            focused.refresh();
        }
        int offset = 0;
        // The walk stops only at the item itself, so the item must be in the list or the loop
        // indexes past its end.
        for (int j = 0; ((Widget) items.elementAt(j)) != item; j++) {
            offset += ((Widget) items.elementAt(j)).getHeight()
                    + ((Widget) items.elementAt(j)).getMargin();
        }
        // Enabled items are drawn below the pinned band, so its height is taken off. Example:
        // offset 300, pinnedHeight 40 gives scrollOffset 260.
        if (item.isEnabled()) {
            offset -= pinnedHeight;
        }
        scrollOffset = offset;
    }

    public final void focusItemScrolled(Widget item) {
        if (focused != null) {
            focused.refresh();
        }
        int i = items.indexOf(item);
        if (i != -1) {
            focused = item;
            selectedIndex = i;
            focused.refresh();
        }
        // Heights are measured again so pinnedHeight is current for the test below.
        measureContent();
        int offset = 0;
        for (int j = 0; ((Widget) items.elementAt(j)) != item; j++) {
            offset += ((Widget) items.elementAt(j)).getHeight()
                    + ((Widget) items.elementAt(j)).getMargin();
        }
        // Items within the first screen keep the list at the top. Otherwise the formula reduces to
        // offset minus the item's height; for example, offset 400 and height 30 give 370.
        if (offset < screenHeight - pinnedHeight) {
            scrollOffset = 0;

        } else {
            scrollOffset = contentHeight - (contentHeight - offset + item.getHeight());
        }
    }

    public final int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /**
     * Records whether the options menu is open and repaints, so the menu layer is drawn or
     * cleared.
     */
    public void setMenuOpen(boolean open) {
        menuOpen = open;
        requestRepaint();
    }

    public final boolean contains(Widget item) {
        if (getItems().indexOf(item) != -1) {
            return true;
        }
        // Only one level of nesting is searched, through direct LayoutPanel children.
        for (int i = 0; i < getItems().size(); i++) {
            Object layout = getItems().elementAt(i);
            if (layout instanceof LayoutPanel) {
                if (((LayoutPanel) layout).containsChild(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    //=============================================================
    // pointer part
    //=============================================================
    public final void pointerPressed(int x, int y) {
        Widget widget = itemAt(x, y);
        // A LayoutPanel first picks its inner child at the point, then the panel itself takes form
        // focus.
        if (widget instanceof LayoutPanel) {
            ((LayoutPanel) widget).selectAt(x, y);
        }
        if (widget != null) {
            setFocus(widget);
        }
    }

    public final void pointerDragged(int x, int y) {
        // Dragging repeats the press handling, so focus follows the pointer.
        pointerPressed(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        Widget widget = itemAt(x, y);
        if (widget != null) {
            // On release the widget is sent FIRE, and a flashFlag result flashes the selection.
            int res = widget.mapValue(Canvas.FIRE);
            if ((res & flashFlag) > 0) {
                flashSelection();
            }
            // The hit widget itself is notified only when it is neither a SelectionGroup nor a
            // LayoutPanel; those two pass the point on instead.
            if (widget instanceof SelectionGroup) {
                ((SelectionGroup) widget).selectAtPoint(x, y);
            } else if (widget instanceof LayoutPanel) {
                ((LayoutPanel) widget).hitTestFocus(x, y);
            } else {
                widget.notifyListener(widget);
            }
        }
    }

    /**
     * Edges count as hits. The first item in list order wins where items overlap, and the tops
     * compared are those shifted by moveSelection.
     */
    private final Widget itemAt(int x, int y) {
        for (int i = 0; i < getItems().size(); i++) {
            Widget widget = (Widget) getItems().elementAt(i);
            if ((widget.getLeft() <= x) && (widget.getTop() <= y)
                    && ((widget.getLeft() + widget.getWidth()) >= x)
                    && ((widget.getTop() + widget.getHeight()) >= y)) {
                return widget;
            }
        }
        return null;

    }

    public Widget getChild(int index) {
        if (items == null) {
            return null;
        }
        if (items.isEmpty()) {
            return null;
        }
        // Returns null for a missing or empty list or an index past the end. A negative index
        // reaches elementAt unchecked.
        if ((items.size() > 0) && (items.size() > index)) {
            return (Widget) items.elementAt(index);
        }
        return null;
    }

    public void addFocusContainer(LayoutPanel container) {
        this.activeContainer = container;
    }

    public LayoutPanel getActiveComponent() {
        return activeContainer;
    }

    public Widget findItem(int id) {
        Widget item = null;
        // Linear search; the first item whose getValue() equals id is returned.
        for (int i = 0; i < getItems().size(); i++) {
            item = (Widget) getItems().elementAt(i);
            if (item.getValue() == id) {
                return item;
            }
        }
        return null;
    }

    public Vector getItems() {
        return items;
    }

    public void setItems(Vector items) {
        // Only the reference is replaced; focus, selection, scroll and stored heights are not
        // recomputed.
        this.items = items;
    }
}
