package menu;

import android.view.MenuItem;

/**
 * One item of a shown menu: the item itself and the submenu it opens (null for a plain item).
 */
public final class MenuEntry {

    public final MenuItem item;
    public final SubMenuTree subMenu;

    public MenuEntry(MenuItem item, SubMenuTree subMenu) {
        this.item = item;
        this.subMenu = subMenu;
    }
}
