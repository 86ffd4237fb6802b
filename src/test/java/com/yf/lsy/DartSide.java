package com.yf.lsy;

import engine.EngineMessenger;

import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The Dart side of the tests: starts the app as Android does and calls its channels. */
final class DartSide {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final EngineMessenger dart = activity.getFlutterEngine().getDartExecutor().dart();
    /** Calls native code made to Dart, as "channel method arguments". */
    final List<String> received = new ArrayList<>();

    DartSide(String... listenOn) {
        for (String name : listenOn) {
            new MethodChannel(dart, name).setMethodCallHandler((call, result) -> {
                received.add(name + " " + call.method + " " + call.arguments);
                result.success(null);
            });
        }
    }

    /** The reply: the value, "error CODE: message", "not implemented", or "no reply". */
    Object call(String channel, String method, Object arguments) {
        Object[] reply = {"no reply"};
        new MethodChannel(dart, channel).invokeMethod(method, arguments, new MethodChannel.Result() {
            public void success(Object r) { reply[0] = r; }
            public void error(String code, String msg, Object details) { reply[0] = "error " + code + ": " + msg; }
            public void notImplemented() { reply[0] = "not implemented"; }
        });
        ShadowLooper.idleMainLooper();
        return reply[0];
    }
}
