package app.concurrent;

import java.util.concurrent.CountDownLatch;

/**
 * Receives the single outcome of a background job: a value or a failure. The first outcome wins;
 * done opens once it is in.
 */
public final class ContinuationHelper {

    public final CountDownLatch done = new CountDownLatch(1);
    public Object value;
    public Throwable failure;

    public synchronized void complete(Object result) {
        if (done.getCount() == 0) {
            return;
        }
        value = result;
        done.countDown();
    }

    public synchronized void fail(Throwable error) {
        if (done.getCount() == 0) {
            return;
        }
        failure = error;
        done.countDown();
    }
}
