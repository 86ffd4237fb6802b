package push.task;

/**
 * Owner of the push tasks. Every task reads taskContext first and fails with
 * NullPointerException while it is null.
 */
public final class PushService {

    public TaskContext taskContext;
}
