package push.task;

/**
 * A request parameter is missing or empty; the request is not sent.
 */
public final class InvalidParamException extends Exception {
    public InvalidParamException(String s) {
        super(s);
    }
}
