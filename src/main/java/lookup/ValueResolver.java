package lookup;

import java.io.File;

/**
 * Resolves the name Dart sends to the value it stands for on this side.
 */
public final class ValueResolver {

    /**
     * The lookup key of a Flutter asset: its path inside the app's assets, under the
     * flutter_assets folder, e.g. "images/a.png" gives "flutter_assets/images/a.png".
     */
    public static String resolve(String name) {
        return "flutter_assets" + File.separator + name;
    }
}
