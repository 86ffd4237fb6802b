package androidx.lifecycle;

/**
 * Lifecycle owner of the whole process: it counts started and resumed activities and records that
 * the pause and stop events have been sent to its registry.
 */
public final class ProcessLifecycleOwner implements LifecycleOwner {

    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent;
    public boolean stopSent;
    public final LifecycleRegistry registry = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }
}
