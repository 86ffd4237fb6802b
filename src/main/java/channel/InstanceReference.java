package channel;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Weak reference to an instance of the instance manager; it is queued on the manager's queue once
 * the instance is collected.
 */
public final class InstanceReference extends WeakReference<Object> {

    public InstanceReference(Object instance, ReferenceQueue<Object> queue) {
        super(instance, queue);
    }
}
