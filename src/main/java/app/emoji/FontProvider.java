package app.emoji;

import android.content.Context;

import androidx.core.provider.FontRequest;

import app.tasks.WorkerTask;
import emoji.EmojiFontLoader;

import java.util.concurrent.Executor;

/**
 * Emoji font loader of one font provider. query() loads the font on queryExecutor, which must be
 * set first, and reports to the given callback.
 */
public final class FontProvider extends EmojiFontLoader {

    public Executor queryExecutor;

    public FontProvider(Context context, FontRequest request) {
        super(context, request);
    }

    public void query(FontRequestCallback callback) {
        Executor executor;
        synchronized (lock) {
            this.callback = callback;
            executor = queryExecutor;
        }
        executor.execute(new WorkerTask(2, this));
    }
}
