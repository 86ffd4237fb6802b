package app.channel;

/**
 * An error that a pigeon channel carries as its code, message and details triple. Handlers turn
 * it back into that triple when they reply.
 */
public final class ChannelException extends RuntimeException {
    public final String code;
    public final String errorMessage;
    public final Object details;

    public ChannelException(String code, String errorMessage, Object details) {
        super(errorMessage);
        this.code = code;
        this.errorMessage = errorMessage;
        this.details = details;
    }
}
