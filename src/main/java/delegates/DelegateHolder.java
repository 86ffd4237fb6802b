package delegates;

import app.channel3.ChannelDispatcher;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the object a role is handed on to. As the handler of the "flutter/keyboard" channel, its
 * delegate is the keyboard dispatcher, whose target (when set) is the map of pressed keys.
 */
public final class DelegateHolder implements MethodChannel.MethodCallHandler {
    public Object delegate;

    public DelegateHolder(Object delegate) {
        this.delegate = delegate;
    }

    /**
     * "getKeyboardState" answers a copy of the pressed keys (physical to logical key code), an
     * empty map when none are known; other methods are not implemented.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (!"getKeyboardState".equals(call.method)) {
            result.notImplemented();
            return;
        }
        Object pressed = delegate instanceof ChannelDispatcher ? ((ChannelDispatcher) delegate).target : null;
        HashMap<Object, Object> state = new HashMap<>();
        if (pressed instanceof Map) {
            state.putAll((Map<?, ?>) pressed);
        }
        result.success(state);
    }
}
