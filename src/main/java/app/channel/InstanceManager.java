package app.channel;

import android.os.Handler;
import android.os.Looper;

import app.tasks.WorkerTask;

import channel.InstanceReference;

import java.lang.ref.ReferenceQueue;
import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * Keeps the native objects that Dart refers to by identifier. identifiers and weakInstances find
 * an object and its identifier again without keeping it alive; strongInstances keeps it alive
 * until Dart releases it. releaseTask (WorkerTask kind 1) runs every releaseIntervalMs on the main
 * thread, drops objects the collector has taken and tells Dart, until stopped is set.
 */
public final class InstanceManager {
    public final WeakHashMap<Object, Long> identifiers = new WeakHashMap<>();
    public final HashMap<Long, InstanceReference> weakInstances = new HashMap<>();
    public final HashMap<Long, Object> strongInstances = new HashMap<>();
    public final HashMap<InstanceReference, Long> weakReferenceIds = new HashMap<>();
    public final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<>();
    public final Listener listener;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable releaseTask = new WorkerTask(1, this);
    public long releaseIntervalMs = 3000L;
    public boolean stopped;
    /**
     * Objects added on this side get identifiers from 65536 up; lower ones are left to Dart.
     */
    public long nextIdentifier = 65536L;

    public InstanceManager(InstanceManagerApi api) {
        this.listener = new Listener(api);
        handler.postDelayed(releaseTask, releaseIntervalMs);
    }

    /**
     * The object with this identifier, or null when there is none or it was collected.
     */
    public Object getInstance(long identifier) {
        InstanceReference reference = weakInstances.get(identifier);
        return reference == null ? null : reference.get();
    }

    public boolean containsInstance(Object instance) {
        return identifiers.containsKey(instance);
    }

    /**
     * Adds an object created on this side, held strongly until Dart releases it, and returns its
     * new identifier.
     */
    public long addHostCreatedInstance(Object instance) {
        long identifier = nextIdentifier++;
        InstanceReference reference = new InstanceReference(instance, referenceQueue);
        identifiers.put(instance, identifier);
        weakInstances.put(identifier, reference);
        weakReferenceIds.put(reference, identifier);
        strongInstances.put(identifier, instance);
        return identifier;
    }

    /**
     * Who is told about collected instances: the sweep sends the removal through api.
     */
    public static final class Listener {
        public final InstanceManagerApi api;

        public Listener(InstanceManagerApi api) {
            this.api = api;
        }
    }
}
