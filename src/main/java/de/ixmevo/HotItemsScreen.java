package de.ixmevo;

import de.dranorex.event.ComponentListener;
import de.dranorex.gui.Divider;
import de.dranorex.gui.Form;
import de.dranorex.gui.ImageWidget;
import de.dranorex.gui.LayoutPanel;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.dranorex.misc.GraphicsHelper;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.ErrorCodeException;
import de.ixmevo.misc.LocaleConfig;
import de.ixmevo.misc.TimedPanel;
import de.ixmevo.objects.Thumbnail;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

/**
 * Main screen. Shows hot items.
 */
public class HotItemsScreen extends ServiceScreen implements ComponentListener {
    /**
     * Built by loadData in display order: first home section, then the item thumbnails, then the
     * remaining home sections; panel values map back into it as value minus 2000.
     */
    private Thumbnail[] items = null;
    private Divider topSpacer = null;

    // main menu items
    private String[] menuLabels = {
        Strings.get("MENU_OPEN"),
        Strings.get("MENU_NEW_HOTITEMS"),
        Strings.get("MENU_SETTINGS"),
        Strings.get("MENU_HELP"),
        Strings.get("MENU_ABOUT"),
        Strings.get("MENU_EXIT")
    };

    public HotItemsScreen() {
        super(Strings.get("TITLE_HOT_ITMES"), 0, true);

        // clear background
        setBackgroundColor(16777215);

        try {
            // clear access stack
            app.screenStack.removeAllElements();

            // create main menu
            setOptions(cmdOptions, menuLabels);

            menu.selectItem(1);

            setStatusText("", -2);
        } catch (Throwable t) {
            // ignore
        }

        // register as home screen
        app.mainScreen = this;
    }

    /**
     * Loads the hot items from the cache or from the service.
     */
    public void loadData() {
        // Only one load per screen instance; resumeScreen is what forces a reload from the menu.
        if (loaded) {
            return;
        }

        try {
            // create top spacer
            if (topSpacer == null) {
                // Created once and reused on later loads so only one spacer is ever appended.
                topSpacer = new Divider(0, Form.screenWidth, 5, 0, -1, -1);
                addItem(topSpacer);
            }

            removeItemsOfClass(new TimedPanel(0, 0, 0));

            // Cleared first so a failure below leaves no stale list behind.
            items = null;

            rawBlocks = null;

            // cancel pending actions
            app.cancelPending();

            // open connection
            openConnection();

            // Check if we have the hotitems stored
            responseStream = connection.readFirstRecord((byte) 3);
            // A cached record 3 wins over the network, except after "New hot items"; its thumbnails are read back in the
            // order they were written by the network branch.
            if ((responseStream != null) && !cancelled && !resumed) {
                // Unbuffer number of items
                byte itemCount = responseStream.readByte();
                int homeSections = LocaleConfig.homeSections[AppConfig.language].length;
                int itemIndex = 0;
                // Room for the stored items plus every home section; section 0 is placed first and
                // sections 1..n last.
                items = new Thumbnail[itemCount + homeSections];
                Thumbnail t = new Thumbnail(LocaleConfig.homeSections[AppConfig.language][0]);
                t.setImage(app.sectionIcons[0]);
                items[itemIndex++] = t;
                for (int i = 0; i < itemCount; i++) {
                    Thumbnail item = new Thumbnail();
                    item.deserialize(responseStream);
                    items[itemIndex++] = item;
                }
                // add named items
                for (int i = 1; i < homeSections; i++) {
                    t = new Thumbnail(LocaleConfig.homeSections[AppConfig.language][i]);
                    t.setImage(app.sectionIcons[i]);
                    items[itemIndex++] = t;
                }
            } else if (!cancelled) {
                showAlert(Strings.get("LOADING_HOTITEMS_TITLE"), Strings.get("LOADING_HOTITEMS_SUBTITLE"),
                        Strings.get("LOADING_HOTITEMS_MESSAGE"), Strings.get("LOADING_HOTITEMS_INFO"),
                        5);

                // Read data from server
                runRequest(AppConfig.baseUrl + "gethotitems.do?limit=" + AppConfig.pageLimit + "&width=" + AppConfig.listImageWidth + "&appID=" + AppConfig.appId);

                // Read errorcode
                int errorCode = 0;

                errorCode = requestSender.getDataInput().readInt();

                // check return code
                if (errorCode != 0) {
                    // Any non-zero server code aborts the load; the catch below shows it and the
                    // finally still marks the screen loaded.
                    throw new ErrorCodeException(errorCode);
                }

                // Read blocks and title
                rawBlocks = readBlocks(requestSender.getDataInput());

                // Unbuffer number of items
                int itemCount = rawBlocks.length;

                // Unbuffer titles
                String[] titles = requestSender.readResponse();

                // update cache counter
                updateCounter(Short.parseShort(titles[titles.length - 1]));

                int homeSections = LocaleConfig.homeSections[AppConfig.language].length;
                int itemIndex = 0;
                items = new Thumbnail[itemCount + homeSections];
                Thumbnail t = new Thumbnail(LocaleConfig.homeSections[AppConfig.language][0]);
                t.setImage(app.sectionIcons[0]);
                items[itemIndex++] = t;
                // The record is opened with the item count so the cache branch can read it back as
                // its first byte.
                ByteArrayOutputStream output = connection.createRecordWithValue(itemCount, (byte) 3);

                for (int i = 0; i < itemCount; i++) {
                    // prepare new item
                    items[itemIndex] = new Thumbnail(titles[i]);

                    // Without raw blocks no thumbnail data is written, so the saved record holds
                    // only the count.
                    if (rawBlocks != null) {
                        // Set icon
                        items[itemIndex].setImageData(rawBlocks[i]);
                        // add thumbnail data to rms
                        output.write(items[itemIndex].serialize());
                    }

                    itemIndex++;
                }

                // flush stream
                output.flush();

                // store everything
                connection.saveRecord(output.toByteArray(), (byte) 3);
                output.reset();

                // add named items
                for (int i = 1; i < homeSections; i++) {
                    t = new Thumbnail(LocaleConfig.homeSections[AppConfig.language][i]);
                    t.setImage(app.sectionIcons[i]);
                    items[itemIndex++] = t;
                }
            } else {
                // Fallback with only the home sections, each given the section icon at the same
                // index.
                int sectionCount = LocaleConfig.homeSections[AppConfig.language].length;
                items = new Thumbnail[sectionCount];
                for (int i = 0; i < sectionCount; i++) {
                    Thumbnail t = new Thumbnail(LocaleConfig.homeSections[AppConfig.language][i]);
                    t.setImage(app.sectionIcons[i]);
                    items[i] = t;
                }
            }

            // show them
            showItems(items);

            // register as active screen
            app.showScreen(this);
            app.currentScreen = this;
            refresh();
        } catch (Throwable t) {
            showError(t);
        } finally {
            AppConfig.loading = false;
            loaded = true;
            stopLoading();
            // Raw image blocks are dropped after each load to free memory.
            rawBlocks = null;
        }
    }

    /**
     * Creates the lists from a given item array.
     *
     * @param items to display
     */
    private void showItems(Thumbnail[] items) {
        // Null items show a single no-items label instead of rows.
        if (items == null) {
            addItem(new TextLabel(Strings.get("TEXT_HOT_NOITEMS")));

            return;
        }

        // Row values start at 2000 so onFocus can turn a panel value back into an items index.
        removeItemsFrom(2000);

        for (int i = 0; i < items.length; i++) {
            addItemRow(items[i], i);
        }
        layoutItems();
    }

    /**
     * Add an item to the panel.
     *
     * @param item to be added.
     */
    private void addItemRow(Thumbnail item, int offset) {
        int border = 10;

        TimedPanel panel = new TimedPanel(contentWidth, -1, 16777215);

        Image i;

        if (item.getImage() != null) {
            i = item.getImage();
        } else {
            i = app.noPicture.getImage();
        }

        ImageWidget thumbnail = new ImageWidget(i);

        TextLabel itemInfo = null;

        int infoWidth = contentWidth;
        // create item info
        if (GraphicsHelper.isDark(item.getHeight())) {
            itemInfo = new TextLabel(item.getNote(), 0xFFFFFF, -1, boldFont,
                    (infoWidth - thumbnail.getWidth()) - 2 * border);
        } else {
            itemInfo = new TextLabel(item.getNote(), 0x000000, -1, boldFont,
                    (infoWidth - thumbnail.getWidth()) - 2 * border);
        }
        itemInfo.setAlignment(1);
        itemInfo.setWrappedText(item.getNote());
        itemInfo.setFocused(true);

        // compute container height
        int height = Math.max(itemInfo.getHeight(),
                thumbnail.getHeight());
        // increase container height a bit
        height += 10;

        LayoutPanel layout = new LayoutPanel(infoWidth, height, -1, 2);
        layout.setGradient(item.getWidth(), item.getHeight(), 200);
        layout.setFocused(false);

        thumbnail.setFocused(false);
        thumbnail.setPadding(border);
        layout.addChild(thumbnail, 2);

        layout.addChild(itemInfo, 3);

        panel.addChild(layout);
        panel.setFocusBorderColor(focusColor);
        panel.setHighlight(colorFrame, 16777215, 200);
        panel.setListener(this);
        panel.setFocused(true);
        // The value is 2000 plus the row position, matching removeItemsFrom in showItems.
        panel.setValue(2000 + offset);
        panel.setText(item.getTitle());
        panel.setFocusArcWidth(20);
        panel.setHeight(height);

        // add created list item
        addWidget(panel, margin, 5);
    }

    public void onShow(int messageId) {
        // Message 4000 aborts a running load; a new home screen then shows its sections without
        // fetching.
        if (messageId == 4000) {
            cancelled = true;
            stopLoading();
            HotItemsScreen home = new HotItemsScreen();
            home.cancelled = true;
            app.showScreen(home);
            return;
        }

        app.showScreen(0, null);
    }

    /**
     * Widget focused.
     */
    public void onFocus(Widget comp) {
        // check if the first home section was selected
        if (comp.getText().equals(LocaleConfig.homeSections[AppConfig.language][0][0])) {
            app.screenStack.push(new Object[]{null, null, null});
            app.showScreen(85,
                    new Object[]{new Integer(0)});
            return;
        }

        if (comp instanceof TimedPanel) {
            Thumbnail selected = null;

            try {
                // grab item from list
                selected = items[comp.getValue() - 2000];
            } catch (Throwable t) {
                selected = items[0];
            }

            // create result item
            if (selected != null) {
                app.screenStack.push(new Object[]{null, null, null});
                app.showScreen(15, new Object[]{selected.getNote(),
                            comp.getText(), new Integer(0), comp.getText(), null
                        });
            }
        }

        // call parents focus action if "special" link was not clicked
        super.onFocus(comp);
    }

    /**
     * Menu item chosen.
     *
     * @param comp widget that was activated
     */
    public void onComponent(Widget comp) {
        switch (comp.getValue()) {
            // The menu order follows menuLabels: open, reload, settings, help, about, exit.
            case 0:
            onFocus(getFocused());
            break;
            case 1:
            // load hot items again
            resumeScreen();
            break;
            case 2:

            app.showScreen(10, new Object[]{new Integer(0),
                        new Short((short) 0)
                    });

            // Opening settings also resets the return screen id to 0.
            AppConfig.returnScreenId = 0;
            break;
            case 3:

            app.screenStack.push(new Object[]{null, null});
            app.showScreen(99, new Object[]{new Integer(0),
                        new Short((short) 0)
                    });

            break;
            case 4:
            app.screenStack.push(new Object[]{null, null});
            app.showScreen(99, new Object[]{new Integer(0),
                        new Short((short) 7)
                    });

            break;
            case 5:
            showConfirm(Strings.get("TEXT_EXIT_CLIENT"));
            break;
        }
    }

    /**
     * Keyevent occurred.
     *
     * @param keyCode code of key
     */
    public void keyPressed(int keyCode) {
        // Keys are ignored until loading has finished; an open options menu takes every key before
        // the screen does.
        if (!loaded) {
            return;
        } else if (menu.isActive()) {
            menu.handleKey(keyCode);
            return;
        }

        // perform default action
        super.keyPressed(keyCode);
    }
}
