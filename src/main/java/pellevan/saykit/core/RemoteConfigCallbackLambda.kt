package pellevan.saykit.core

/**
 * Safely invokes the user-provided callback
 * registered to be notified when the remote config is updated.
 *
 * The primary responsibility of this function is to trigger the callback
 * and intercept any exceptions thrown by the external code, preventing
 * the SDK from crashing while also logging and reporting the failure.
 */
class RemoteConfigCallbackLambda {

    /**
     * Executes the logic to trigger the remote config updated callback.
     *
     * Steps performed:
     * 1. Logs the presence of the callback.
     * 2. Invokes the callback function block.
     * 3. If an exception occurs during the callback execution:
     * a. Logs the exception.
     * b. Sends an "sk_exception" event for tracking.
     * c. Records the exception with the crash reporter.
     */
    suspend fun run() {
        val callback = AdConfig.remoteConfigCallback
        val message = "[RemoteConfigManager][callRemoteConfigUpdatedCallback] hasCallback=${callback != null}"
        // Logged before the null check, so a missing callback is still recorded.
        Logger.d(message)
        // With no registered callback, nothing is invoked or reported.
        callback ?: return
        // Catching Throwable stops any failure in the host callback, errors included, from
        // propagating out of run().
        try {
            callback.invoke()
        } catch (ex: Throwable) {
            Logger.e(message, ex)
            // The same message is used as the tag, so the event is tied to this call site.
            Device.sendEvent(
                "sk_exception",
                tag = message,
                message = ex.message,
            )
            CrashReporter.crashlytics.recordException(ex)
        }
    }
}
