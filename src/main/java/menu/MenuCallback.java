package menu;

/**
 * Told when a menu closes and when a submenu is about to open. onOpenSubMenu returns true when
 * it handled the submenu.
 */
public interface MenuCallback {

    void onCloseMenu(MenuTree menu, boolean allMenusAreClosing);

    boolean onOpenSubMenu(MenuTree subMenu);
}
