// Stand-in for the Flutter engine's accessibility bridge, named io.flutter.view.i in the files.
package io.flutter.view;

import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;

/**
 * Sends accessibility events for the virtual views (semantics nodes) under a root view.
 */
public final class i {
    /** The root view the virtual views belong to. */
    public View a;

    public i(View a) {
        this.a = a;
    }

    /** Returns a new event of eventType whose source is virtual view virtualViewId under the root. */
    public AccessibilityEvent e(int virtualViewId, int eventType) {
        AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
        event.setPackageName(a.getContext().getPackageName());
        event.setSource(a, virtualViewId);
        return event;
    }

    /** Sends event through the root view's parent. A root view without a parent sends nothing. */
    public void i(AccessibilityEvent event) {
        ViewParent parent = a.getParent();
        if (parent != null) {
            parent.requestSendAccessibilityEvent(a, event);
        }
    }

    /** Builds and sends an event of eventType for virtual view virtualViewId. */
    public void h(int virtualViewId, int eventType) {
        i(e(virtualViewId, eventType));
    }
}
