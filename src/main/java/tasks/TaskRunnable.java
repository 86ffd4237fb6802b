package tasks;

import menu.MenuEntry;
import menu.MenuTree;
import menu.ShowingMenuInfo;

/**
 * Runnable for a delayed job chosen by kind, with the four values it works on. Kind 1 is the
 * submenu hover task: first is the hover listener that posted it, second the menu shown after the
 * hovered one (or null), third the hovered item and fourth the menu it belongs to. Other kinds do
 * nothing.
 */
public final class TaskRunnable implements Runnable {

    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final int kind;

    public TaskRunnable(Object first, Object second, Object third, Object fourth, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                ShowingMenuInfo next = (ShowingMenuInfo) second;
                MenuEntry item = (MenuEntry) third;
                MenuTree menu = (MenuTree) fourth;
                // The menu shown after the hovered one is closed, but not the ones before it.
                if (next != null) {
                    next.menu.close(false);
                }
                // An enabled item with a submenu opens it through the menu's callback.
                if (item.item.isEnabled() && item.subMenu != null && menu.callback != null) {
                    menu.callback.onOpenSubMenu(item.subMenu);
                }
                return;
            }

            default:
                return;
        }
    }
}
