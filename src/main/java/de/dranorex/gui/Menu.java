/*
 * Shows a vertical list of Widget items as a popup on a ServiceScreen and turns key codes into
 * selection moves, submenu openings and commands. layout sizes the menu from its items and
 * stretches every item to the widest one, or to the screen width when fullWidth is set; paint then
 * places the menu according to layoutMode. Submenus are Menus stored in a table keyed by an item's
 * value. Choosing an item that has a submenu opens it, and the submenu receives all keys until it
 * deactivates itself. Confirming any other item with FIRE or the right soft key closes the menu
 * and passes the item to the command listener.
 */
package de.dranorex.gui;

import java.util.Hashtable;
import java.util.Vector;

import de.dranorex.event.ComponentListener;
import de.ixmevo.ServiceScreen;
import de.ixmevo.misc.AppConfig;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Menu extends Container {

    private int contentWidth;
    private int contentHeight;
    private ServiceScreen display = null;
    /**
     * The items in display order, indexed by selectedIndex; setItems(Vector) keeps the caller's
     * Vector as this list.
     */
    private Vector items = null;
    /**
     * Items taken out by hideItem; the Vector is created on first use and set back to null by
     * removeItem once it is empty.
     */
    private Vector removedItems = null;
    private ComponentListener commandListener = null;
    /**
     * Chooses the placement in paint, from 0 to 4; any other value keeps the x and y passed in.
     */
    private int layoutMode = 0;
    private int innerPadding = 2;
    private boolean active = false;
    private int selectedIndex = 0;
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Extra height added above the items in layout; positionSubmenu also keeps this much space
     * free at the bottom of the screen.
     */
    private int topOffset = 0;
    private Menu submenu = null;
    /**
     * Maps an item's value, as an Integer, to the Menu opened when that item is chosen.
     */
    private Hashtable submenus = new Hashtable(0);
    private boolean fullWidth = false;
    private boolean submenuOpen = false;
    private boolean nested = false;

    public Menu(Widget[] i, ServiceScreen display) {
        // Width and height 0 rather than -1 turn off the Container's auto-sizing, so layout alone
        // decides the size.
        super(0, 0, -1);
        // setItems runs before display is assigned; this works because fullWidth is still false,
        // so layout does not read display yet.
        setItems(i);
        this.display = display;
    }

    public Menu(Vector i, ServiceScreen display) {
        super(0, 0, -1);
        setItems(i);
        this.display = display;
    }

    private void resetSelection() {
        layout();
        selectItem(0);
    }

    protected void layout() {
        if (items == null) {
            return;
        }
        contentWidth = 0;
        // Height starts at topOffset and adds each item's height; width is the widest item. Items
        // 50x12 and 70x14 with topOffset 0 and innerPadding 2 give content 70x26 and a menu of
        // 74x30.
        contentHeight = topOffset;
        for (int i = 0; i < items.size(); i++) {
            contentHeight += ((Widget) items.elementAt(i)).getHeight();
            if (((Widget) items.elementAt(i)).getWidth() > contentWidth) {
                contentWidth = ((Widget) items.elementAt(i)).getWidth();
            }
        }
        if (fullWidth) {
            // With fullWidth on a 176-pixel screen, offsetX 10 and innerPadding 2, the content
            // width is 176 - 20 - 4 = 152.
            contentWidth = display.getWidth() - (2 * offsetX) - (2 * innerPadding);
        }
        for (int i = 0; i < items.size(); i++) {
            ((Widget) items.elementAt(i)).setWidth(contentWidth);
        }
        setWidth(contentWidth + (2 * innerPadding));
        setHeight(contentHeight + (2 * innerPadding));
    }

    public void paint(Form display, Graphics g, int x, int y, boolean focused) {
        // modes 1 to 3 anchor the menu to the right and/or bottom edge, 0 and 4 use the offsets
        switch (layoutMode) {
            case 0:
                x = offsetX;
                y = offsetY;
                break;
            case 1:
                x = display.getWidth() - getWidth();
                y = offsetY;
                break;
            case 2:
                x = offsetX;
                y = display.getHeight() - getHeight();
                break;
            case 3:
                x = display.getWidth() - getWidth();
                y = display.getHeight() - getHeight();
                break;
            case 4:
                x = offsetX;
                y = offsetY;
                break;
        }
        // After placement, the Container background is drawn at the chosen spot; items start
        // innerPadding inside it, each below the previous one.
        super.paint(display, g, x, y, focused);
        int ix = x + innerPadding;
        int iy = y + innerPadding;
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                Widget item = (Widget) items.elementAt(i);
                item.paint(display, g, ix, iy, item.isFocused());
                // Each paint moves the submenu keyed by this item's value to the item's row, so
                // the submenu's vertical position follows its parent item.
                positionSubmenu(item.getValue(), iy);
                iy += item.getHeight();
            }
        }
        if ((submenu != null) && (submenu.isActive())) {
            // The submenu is painted last so it lies on top; it places itself through its own
            // mode-4 offsets, so the 0,0 passed here is ignored.
            submenu.paint(display, g, 0, 0, false);
        }
    }

    public void setLayoutMode(int mode) {
        layoutMode = mode;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void handleKey(int keyCode) {
        if ((submenu != null) && (submenu.isActive())) {
            submenu.handleKey(keyCode);
            return;
        }
        // If getGameAction throws for a key code, keyAction stays 0, so that key can only match
        // the soft-key checks below.
        int keyAction = 0;
        try {
            keyAction = ((Canvas) display).getGameAction(keyCode);
        } catch (Throwable t) {
        }
        // An empty menu has nothing to move to or choose; LEFT and the left soft key still close it.
        if ((keyAction == Canvas.DOWN) && !items.isEmpty()) {
            // DOWN wraps from the last item to the first: with 3 items, index 2 becomes 0. UP
            // wraps the other way.
            selectedIndex++;
            if (selectedIndex == items.size()) {
                selectedIndex = 0;
            }
            updateSelection();
        }
        if ((keyAction == Canvas.UP) && !items.isEmpty()) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = items.size() - 1;
            }
            updateSelection();
        }
        // FIRE, RIGHT and the right soft key all open a submenu when the selected value has one.
        // Only FIRE and the right soft key run a command, so RIGHT on a plain item just drops any
        // open submenu.
        if (((keyAction == Canvas.FIRE) || (keyAction == Canvas.RIGHT) || (keyCode == AppConfig.rightSoftKey)) && !items.isEmpty()) {
            int submenuID = getSelectedItem().getValue();
            if (submenus.get(new Integer(submenuID)) != null) {
                submenu = getSubmenu(submenuID);
                // Once active, the submenu receives every later key through the check at the top
                // of handleKey.
                submenu.setActive(true);
                submenu.refresh();
                display.requestRepaint();
                submenuOpen = true;
            } else {
                if (submenu != null) {
                    submenu.setActive(false);
                }
                submenu = null;
                submenuOpen = false;
                if ((keyAction == Canvas.FIRE) || (keyCode == AppConfig.rightSoftKey)) {
                    deactivate();
                    display.closeDialog();
                    if (isNested()) {
                        display.setMenuOpen(false);
                    }
                    // Running a command also deactivates the screen's main menu; for a nested menu
                    // it clears the menu-open flag that deactivate leaves set. The listener then
                    // gets the chosen item.
                    display.menu.setActive(false);
                    commandListener.onComponent(getSelectedItem());
                }
            }
        }
        // LEFT and the left soft key close only this menu. A top-level menu also closes the
        // dialog; a nested one becomes inactive, so keys go back to its parent.
        if (keyAction == Canvas.LEFT) {
            deactivate();
            if (!isNested()) {
                display.closeDialog();
            }
        }
        if (keyCode == AppConfig.leftSoftKey) {
            deactivate();
            if (!isNested()) {
                display.closeDialog();
            }
        }
        refresh();
    }

    /**
     * A submenu (nested) leaves the form's open-menu state alone, so the parent stays open.
     */
    private void deactivate() {
        if (!isNested()) {
            display.setMenuOpen(false);
        }
        active = false;
    }

    private void updateSelection() {
        if (items == null) {
            return;
        }
        Widget item = null;
        int count = items.size();
        for (int i = 0; i < count; i++) {
            item = (Widget) items.elementAt(i);
            if (i == selectedIndex) {
                item.setFocused(true);
            } else {
                item.setFocused(false);
            }
        }
    }

    public void setNested(boolean nested) {
        this.nested = nested;
    }

    public boolean isNested() {
        return nested;
    }

    public void adjustTopOffset(Widget component) {
        // topOffset becomes the component's height plus innerPadding, and layout runs at once, so
        // the menu grows by that amount.
        topOffset = component.getHeight() + innerPadding;
        layout();
    }

    /**
     * Each offset setter lays the menu out again, because with fullWidth the content width depends
     * on offsetX.
     */
    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
        layout();
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
        layout();
    }

    /**
     * An empty array leaves items empty, and the selection is not reset.
     */
    public void setItems(Widget[] i) {
        items = new Vector(0);
        if (i.length <= 0) {
            return;
        }
        // Copies the array's elements into a new Vector, then lays out and focuses the first item.
        items = new Vector(i.length);
        for (int ii = 0; ii < i.length; ii++) {
            items.addElement(i[ii]);
        }
        resetSelection();
        refresh();
    }

    public void setItems(Vector i) {
        // The caller's Vector becomes the item list itself, so hideItem and removeItem change that
        // same Vector.
        items = i;
        resetSelection();
        refresh();
    }

    public void setCommandListener(ComponentListener l) {
        commandListener = l;
    }

    /**
     * An index outside the list unfocuses every item and leaves selectedIndex unchanged.
     */
    public void selectItem(int index) {
        if (items == null) {
            return;
        }
        Widget item = null;
        for (int i = 0; i < items.size(); i++) {
            item = (Widget) items.elementAt(i);
            if (i == index) {
                item.setFocused(true);
                selectedIndex = index;
            } else {
                item.setFocused(false);
            }
        }
        item = null;
    }

    public void putSubmenu(Widget[] items, int id) {
        submenus.put(new Integer(id), createSubmenu(items, id));
    }

    private void positionSubmenu(int id, int y) {
        Menu submenu = getSubmenu(id);
        if (submenu != null) {
            // A submenu that would run past the screen height minus topOffset is moved up to end
            // there: screen 208, topOffset 20, height 60 and row 150 give 150+60 > 188, so y is
            // 128.
            if (y + submenu.getHeight() > display.getHeight() - topOffset) {
                y = (display.getHeight() - submenu.getHeight()) - topOffset;
            }
            submenu.setOffsetY(y);
        }
    }

    protected Menu createSubmenu(Widget[] items, int id) {
        Menu submenu = new Menu(items, display);
        submenu.setBorderColor(0x808080);
        submenu.setGradient(ServiceScreen.colorInk, 0xFFFFFF, 100);
        submenu.setBackgroundColor(ServiceScreen.greenColor);
        submenu.setLayoutMode(4);
        // Aligns the submenu's right edge with the parent's content width as it is at creation
        // time; layout mode 4 reads offsetX.
        submenu.setOffsetX(contentWidth - submenu.getWidth());
        submenu.setNested(true);
        // Copies the listener current at creation, so setCommandListener must run before
        // putSubmenu for submenu commands to reach it.
        submenu.setCommandListener(commandListener);
        return submenu;
    }

    public Widget getSelectedItem() {
        // selectedIndex is not range-checked here.
        return ((Widget) items.elementAt(selectedIndex));
    }

    public void setFullWidth(boolean fullWidth) {
        this.fullWidth = fullWidth;
    }
    
    public void replaceItem(Widget item, int id) {
        if (items == null) {
            return;
        }
        Widget original = findItemById(id);
        if (original == null) {
            return;
        }
        // The new item takes the old item's value and position, so lookups by id and any submenu
        // keyed by that value still find it; the selection resets to the first item.
        int index = items.indexOf(original);
        item.setValue(original.getValue());
        items.removeElementAt(index);
        items.insertElementAt(item, index);
        resetSelection();
    }
    
    public Widget findItemById(int id) {
        if (items == null) {
            return null;
        }
        if (items.size() == 0) {
            return null;
        }
        // Returns the first item whose value equals id; item is set back to null on every miss, so
        // an unmatched id returns null.
        Widget item = null;
        for (int i = 0; i < items.size(); i++) {
            item = (Widget) items.elementAt(i);
            if (id == item.getValue()) {
                break;
            } else {
                item = null;
            }
        }
        return item;
    }
    private Widget findHiddenItemById(int id) {
        if (removedItems == null) {
            return null;
        }
        if (removedItems.size() == 0) {
            return null;
        }
        // Same search as findItemById, run over the hidden items.
        Widget item = null;
        for (int i = 0; i < removedItems.size(); i++) {
            item = (Widget) removedItems.elementAt(i);
            if (id == item.getValue()) {
                break;
            } else {
                item = null;
            }
        }
        return item;
    }

    public void hideItem(int id) {
        Widget item = findItemById(id);
        if (item == null) {
            return;
        }
        if (removedItems == null) {
            removedItems = new Vector(1, 1);
        }
        // The item moves from items to removedItems, and the selection resets to the first item.
        removedItems.addElement(item);
        items.removeElement(item);
        resetSelection();
    }

    public void removeItem(int id) {
        // Drops id from whichever list holds it, possibly both, then discards removedItems if it
        // is now empty.
        Widget r = findHiddenItemById(id);
        Widget p = findItemById(id);
        if (r != null) {
            removedItems.removeElement(r);
        }
        if (p != null) {
            items.removeElement(p);
        }
        if (removedItems != null) {
            if (removedItems.isEmpty()) {
                removedItems = null;
            }
        }
        resetSelection();
    }

    private Menu getSubmenu(int id) {
        if (submenus == null) {
            return null;
        }
        if (submenus.size() <= 0) {
            return null;
        }
        // Null when no submenus are registered or none is stored under id.
        return ((Menu) submenus.get(new Integer(id)));
    }

    public void hideSubmenuItem(int id, int subItemId) {
        Menu submenu = getSubmenu(id);
        if (submenu != null) {
            submenu.hideItem(subItemId);
        }
    }

    /**
     * Selects the entry whose value is command in the submenu id, so the submenu opens on it.
     */
    public void setItemCommand(int id, int command) {
        Menu submenu = getSubmenu(id);
        if (submenu != null) {
            Widget item = submenu.findItemById(command);
            if (item != null) {
                submenu.selectItem(submenu.items.indexOf(item));
            }
        }
    }

    public void removeSubmenu(int id) {
        submenus.remove(new Integer(id));
    }
}
