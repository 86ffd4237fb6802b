// Stand-in for a Flutter engine platform-view class, named io.flutter.plugin.platform.q_2 in the
// files.
package io.flutter.plugin.platform;

/**
 * Platform view presentation whose visibility is switched; a posted task calls e(false) to hide it.
 */
public final class q_2 {
    /** Whether the platform view is shown. */
    public boolean visible;

    public void e(boolean visible) {
        this.visible = visible;
    }
}
