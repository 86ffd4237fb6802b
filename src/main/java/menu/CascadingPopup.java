package menu;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * A popup that shows a menu and the submenus opened from it side by side. showingMenus lists
 * them from the first menu to the last opened submenu; hover tasks run on subMenuHoverHandler.
 */
public final class CascadingPopup {

    public final Handler subMenuHoverHandler = new Handler(Looper.getMainLooper());
    public final ArrayList<ShowingMenuInfo> showingMenus = new ArrayList<>();
}
