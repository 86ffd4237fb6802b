package focus;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import app.tasks.WorkerTask;

/**
 * Keeps the camera focused: one autofocus pass at a time, the next one 2 s after the last ends.
 * focusing is true while a pass runs.
 */
@SuppressWarnings("deprecation")
public final class FocusController {

    public final Camera camera;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final FocusCallback callback = new FocusCallback(this);
    public boolean focusing;

    public FocusController(Camera camera) {
        this.camera = camera;
    }

    /**
     * Starts a pass unless one is running. If the camera refuses, it is tried again in 2 s.
     */
    public void start() {
        if (focusing) {
            return;
        }
        try {
            camera.autoFocus(callback);
            focusing = true;
        } catch (RuntimeException e) {
            handler.postDelayed(new WorkerTask(4, callback), 2000L);
        }
    }
}
