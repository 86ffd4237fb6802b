// Stand-in for the Flutter engine class io.flutter.plugin.common.FlutterException.
package io.flutter.plugin.common;

/**
 * Error reply decoded from an error envelope.
 */
public class FlutterException extends RuntimeException {
    public final String code;
    public final Object details;

    public FlutterException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
