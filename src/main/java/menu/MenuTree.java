package menu;

/**
 * A menu. callback, when set, is told when the menu closes and when one of its submenus opens.
 */
public class MenuTree {

    public MenuCallback callback;

    /**
     * A top-level menu is its own root.
     */
    public MenuTree getRootMenu() {
        return this;
    }

    public void close(boolean allMenusAreClosing) {
        if (callback != null) {
            callback.onCloseMenu(this, allMenusAreClosing);
        }
    }
}
