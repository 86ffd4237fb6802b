package menu;

/**
 * A menu that a cascading popup is showing.
 */
public final class ShowingMenuInfo {

    public final MenuTree menu;

    public ShowingMenuInfo(MenuTree menu) {
        this.menu = menu;
    }
}
