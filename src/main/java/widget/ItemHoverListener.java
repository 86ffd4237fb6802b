package widget;

import android.view.MenuItem;

import menu.MenuEntry;
import menu.MenuTree;

/**
 * Told when the pointer enters or leaves an item of a shown menu.
 */
public interface ItemHoverListener {

    void onItemHoverEnter(MenuTree menu, MenuEntry item);

    void onItemHoverExit(MenuTree menu, MenuItem item);
}
