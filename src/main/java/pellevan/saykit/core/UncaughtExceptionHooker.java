/*
 * Chains a callback in front of the process-wide default uncaught-exception handler.
 * installHandler captures whichever handler is set at that moment. On each uncaught exception the
 * callback runs first, then the captured handler, if there was one, receives the same thread and
 * throwable.
 */
package pellevan.saykit.core;

import kotlin.jvm.functions.Function1;

public final class UncaughtExceptionHooker implements Feature {
    public final void installHandler(Function1 callback) {
        Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handleUncaught(callback, defaultExceptionHandler, thread, throwable));
    }

    public static final void handleUncaught(Function1 callback, Thread.UncaughtExceptionHandler previousHandler, Thread thread, Throwable throwable) {
        callback.invoke(throwable);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
