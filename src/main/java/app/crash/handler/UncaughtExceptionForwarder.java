/*
 * Forwards exceptions from coroutines to the platform's uncaught-exception pre-handler, and only
 * on API levels 26 and 27. handleException calls dispatchToPreHandler, which looks up Thread's
 * getUncaughtExceptionPreHandler by reflection the first time and caches the result in the
 * volatile _preHandler field. That field starts as this to mean "not looked up yet". Later calls
 * reuse the cached Method, or the cached null. The method is invoked with no receiver, and if it
 * returns a Thread.UncaughtExceptionHandler, that handler gets the exception on the current
 * thread.
 */
package app.crash.handler;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class UncaughtExceptionForwarder extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {

    // 尚未查找时为 this，查找后为找到的方法或 null
    private volatile Object _preHandler = this;

    public UncaughtExceptionForwarder() {
        // Registers under CoroutineExceptionHandler.Key so that a coroutine context lookup for an
        // exception handler finds this element.
        super(CoroutineExceptionHandler.Key);
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        try {
            // Reflection access and invocation failures are swallowed, so a broken pre-handler
            // lookup never raises a second exception from the coroutine handler.
            dispatchToPreHandler(exception);
        } catch (IllegalAccessException | InvocationTargetException ignored) {
        }
    }

    /**
     * 在 Android 8.0/8.1 上通过反射取得系统的异常预处理器，并将异常交给它处理
     */
    public final void dispatchToPreHandler(Throwable e) throws IllegalAccessException, InvocationTargetException {
        Object target = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return;
        }
        Object cached = this._preHandler;
        Method preHandler;
        // Any value other than the this sentinel, including null, means the lookup already ran, so
        // the reflective search happens at most once per successful write of the field.
        if (cached != this) {
            preHandler = (Method) cached;
        } else {
            Method method = null;
            try {
                Class<?> cls = Thread.class;
                preHandler = cls.getDeclaredMethod("getUncaughtExceptionPreHandler", (Class[]) null);
                // The method is kept only if it is both public and static, because it is invoked
                // below with a null receiver. Otherwise null is cached and the lookup is not
                // retried.
                if (Modifier.isPublic(preHandler.getModifiers())) {
                    if (Modifier.isStatic(preHandler.getModifiers())) {
                        method = preHandler;
                    }
                }
                preHandler = method;
            } catch (Throwable th) {
                // Any lookup failure, such as the method not existing, also caches null.
                preHandler = null;
            }
            this._preHandler = preHandler;
        }
        if (preHandler != null) {
            target = preHandler.invoke(null, (Object[]) null);
        }
        // A null return or a return of another type ends the dispatch silently.
        Thread.UncaughtExceptionHandler systemPreHandler = target instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) target : null;
        if (systemPreHandler == null) {
            return;
        }
        systemPreHandler.uncaughtException(Thread.currentThread(), e);
    }
}
