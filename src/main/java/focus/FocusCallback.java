package focus;

import android.hardware.Camera;

import app.tasks.WorkerTask;

/**
 * Told when an autofocus pass ends; the controller's next pass is posted 2 s later.
 */
@SuppressWarnings("deprecation")
public final class FocusCallback implements Camera.AutoFocusCallback {

    public final FocusController controller;

    public FocusCallback(FocusController controller) {
        this.controller = controller;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        controller.handler.postDelayed(new WorkerTask(4, this), 2000L);
    }
}
