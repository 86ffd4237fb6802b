package push.task;

/**
 * Owner of the push tasks. Every task reads unbindCallback first and fails with
 * NullPointerException while it is null.
 */
public final class PushService {

    public UnbindCallback unbindCallback;
}
