package startup;

/**
 * Loads the engine; jni is its native side.
 */
public final class EngineLoader {

    public final EngineBridge jni = new EngineBridge();
}
