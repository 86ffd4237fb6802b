package methodcall;

import android.content.Context;
import android.content.res.Configuration;
import android.view.PointerIcon;
import android.view.View;

import java.util.Locale;

/**
 * The localization and mouse-cursor system channels, in two roles. As a channel, handler is the
 * SystemChannel that does the work, or null while there is none. As that worker, handler is the
 * View that shows the cursor (or a Context) and gives the app's string resources.
 */
public final class SystemChannel {
    public Object handler;

    public SystemChannel(Object handler) {
        this.handler = handler;
    }

    /**
     * The app's string resource named key, in locale (a tag such as "zh-CN" or "en_US") when one
     * is given, else in the current configuration; null when the app has no such string.
     */
    public String getStringResource(String key, String locale) {
        Context context = handler instanceof View ? ((View) handler).getContext() : (Context) handler;
        Context localized = context;
        if (locale != null) {
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.setLocale(Locale.forLanguageTag(locale.replace('_', '-')));
            localized = context.createConfigurationContext(config);
        }
        int id = localized.getResources().getIdentifier(key, "string", context.getPackageName());
        if (id == 0) {
            return null;
        }
        return localized.getResources().getString(id);
    }

    /**
     * Shows the system cursor Flutter names kind on the view; an unknown kind shows the arrow.
     */
    public void activateSystemCursor(String kind) {
        View view = (View) handler;
        int type;
        switch (kind == null ? "" : kind) {
            case "none":
                type = PointerIcon.TYPE_NULL;
                break;
            case "alias":
                type = PointerIcon.TYPE_ALIAS;
                break;
            case "allScroll":
            case "move":
                type = PointerIcon.TYPE_ALL_SCROLL;
                break;
            case "cell":
                type = PointerIcon.TYPE_CELL;
                break;
            case "click":
                type = PointerIcon.TYPE_HAND;
                break;
            case "contextMenu":
                type = PointerIcon.TYPE_CONTEXT_MENU;
                break;
            case "copy":
                type = PointerIcon.TYPE_COPY;
                break;
            case "forbidden":
            case "noDrop":
                type = PointerIcon.TYPE_NO_DROP;
                break;
            case "grab":
                type = PointerIcon.TYPE_GRAB;
                break;
            case "grabbing":
                type = PointerIcon.TYPE_GRABBING;
                break;
            case "help":
                type = PointerIcon.TYPE_HELP;
                break;
            case "precise":
                type = PointerIcon.TYPE_CROSSHAIR;
                break;
            case "text":
                type = PointerIcon.TYPE_TEXT;
                break;
            case "verticalText":
                type = PointerIcon.TYPE_VERTICAL_TEXT;
                break;
            case "wait":
                type = PointerIcon.TYPE_WAIT;
                break;
            case "zoomIn":
                type = PointerIcon.TYPE_ZOOM_IN;
                break;
            case "zoomOut":
                type = PointerIcon.TYPE_ZOOM_OUT;
                break;
            case "resizeColumn":
            case "resizeLeft":
            case "resizeRight":
            case "resizeLeftRight":
                type = PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW;
                break;
            case "resizeRow":
            case "resizeUp":
            case "resizeDown":
            case "resizeUpDown":
                type = PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW;
                break;
            case "resizeUpLeft":
            case "resizeDownRight":
            case "resizeUpLeftDownRight":
                type = PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW;
                break;
            case "resizeUpRight":
            case "resizeDownLeft":
            case "resizeUpRightDownLeft":
                type = PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW;
                break;
            default:
                type = PointerIcon.TYPE_ARROW;
                break;
        }
        view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), type));
    }
}
