// Stand-in for the Flutter engine's accessibility channel holder, named io.flutter.view.c_2 in
// the files.
package io.flutter.view;

/**
 * Holds the accessibility bridge that accessibility messages from Dart are handed to.
 */
public final class c_2 {
    /** The accessibility bridge (an io.flutter.view.i). */
    public Object a;

    public c_2(Object a) {
        this.a = a;
    }
}
