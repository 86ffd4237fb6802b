package menu;

/**
 * A menu opened from an item of parentMenu; its root is the root of its parent.
 */
public class SubMenuTree extends MenuTree {

    public final MenuTree parentMenu;

    public SubMenuTree(MenuTree parentMenu) {
        this.parentMenu = parentMenu;
    }

    @Override
    public MenuTree getRootMenu() {
        return parentMenu.getRootMenu();
    }
}
