package androidx.lifecycle;

import java.util.ArrayList;

/**
 * Lifecycle registry: records each event it handles and tells every observer, in the order they
 * were added.
 */
public final class n_2 {

    public interface EventObserver {
        void onEvent(f_2 event);
    }

    // Handled events, oldest first.
    public final ArrayList<f_2> events = new ArrayList<>();
    public final ArrayList<EventObserver> observers = new ArrayList<>();

    public void e(f_2 event) {
        events.add(event);
        // A copy, so an observer may add or remove observers.
        for (EventObserver observer : new ArrayList<>(observers)) {
            observer.onEvent(event);
        }
    }
}
