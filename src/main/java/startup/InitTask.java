package startup;

/**
 * Start-up work of the engine loader, run off the main thread (WorkerTask's default kind).
 */
public final class InitTask {

    public final EngineLoader loader;

    public InitTask(EngineLoader loader) {
        this.loader = loader;
    }
}
