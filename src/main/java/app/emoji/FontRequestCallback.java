/*
 * Passes a font load outcome, loaded or failed, into helper and then shuts down the executor the
 * load used.
 */
package app.emoji;

import app.concurrent.ContinuationHelper;
import bridge.MessageChannel;
import loading.LoaderCallback;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Passes the font load outcome to helper, then shuts down the executor the load ran on.
 */
public final class FontRequestCallback implements LoaderCallback {

    public final ContinuationHelper helper;
    public final ThreadPoolExecutor executor;

    public FontRequestCallback(ContinuationHelper helper, ThreadPoolExecutor executor) {
        this.helper = helper;
        this.executor = executor;
    }

    @Override
    public void onLoaded(MessageChannel repo) {
        // The finally shuts the executor down even if completing throws; helper ignores any
        // outcome after the first.
        try {
            helper.complete(repo);
        } finally {
            executor.shutdown();
        }
    }

    @Override
    public void onFailed(Throwable error) {
        try {
            helper.fail(error);
        } finally {
            // Shutdown lets already submitted tasks finish but refuses new ones.
            executor.shutdown();
        }
    }
}
