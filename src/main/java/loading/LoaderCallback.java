package loading;

import bridge.MessageChannel;

/**
 * Told once how loading the emoji font ended: with its typeface and metadata, or with the error.
 */
public interface LoaderCallback {

    void onLoaded(MessageChannel repo);

    void onFailed(Throwable error);
}
