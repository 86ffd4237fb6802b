/*
 * Throwable subclass that holds only a message, so catch (Exception) blocks miss it.
 */
package push.task;

public final class PushException extends Throwable {
    public PushException(String s) {
        super(s);
    }
}
