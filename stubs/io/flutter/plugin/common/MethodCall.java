// Stand-in for the Flutter engine class io.flutter.plugin.common.MethodCall.
package io.flutter.plugin.common;

import org.json.JSONObject;

import java.util.Map;

/**
 * A method name with its arguments.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * Returns the argument stored under key. The arguments must be null, a Map or a JSONObject;
     * null arguments give null, anything else throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        } else if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        } else if (arguments instanceof JSONObject) {
            return (T) ((JSONObject) arguments).opt(key);
        } else {
            throw new ClassCastException();
        }
    }
}
