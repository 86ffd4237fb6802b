package emojicore;

import java.util.LinkedHashSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Process-wide emoji state: how far the emoji font has loaded and the callbacks waiting for it.
 * Both are guarded by initLock.
 */
public final class EmojiRegistry {

    private static final EmojiRegistry INSTANCE = new EmojiRegistry();

    public final ReentrantReadWriteLock initLock = new ReentrantReadWriteLock();
    // Run once the load finishes.
    public final LinkedHashSet<Runnable> initCallbacks = new LinkedHashSet<>();
    // 0 loading, 1 loaded, 2 failed.
    public int loadState;

    public static EmojiRegistry get() {
        return INSTANCE;
    }

    public int getLoadState() {
        initLock.readLock().lock();
        try {
            return loadState;
        } finally {
            initLock.readLock().unlock();
        }
    }
}
