package support;

import app.plugin.bridge.PushManager;

public final class Singletons {

    /**
     * The PushManager singleton, created under the class lock when missing.
     */
    public static PushManager pushManager() {
        synchronized (PushManager.class) {
            if (PushManager.instance == null) {
                PushManager.instance = new PushManager(0);
            }
        }
        return PushManager.instance;
    }
}
