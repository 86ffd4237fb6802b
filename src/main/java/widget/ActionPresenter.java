package widget;

import menu.MenuCallback;
import menu.MenuTree;

/**
 * Presents menu on screen and tells callback, when set, about its menus closing and submenus
 * opening.
 */
public final class ActionPresenter {

    public final MenuTree menu;
    public MenuCallback callback;

    public ActionPresenter(MenuTree menu) {
        this.menu = menu;
    }
}
