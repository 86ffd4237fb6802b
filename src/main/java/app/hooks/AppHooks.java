package app.hooks;

import io.flutter.plugin.common.MethodChannel;

public final class AppHooks {
    // The lsyChannel of the attached plugin, null while detached. Speech init failures reach Dart
    // on it as speakErrorChannel.
    public static MethodChannel errorChannel;
}
