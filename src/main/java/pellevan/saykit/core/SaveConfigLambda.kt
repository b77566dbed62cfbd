/*
 * Serializes a RemoteConfig to JSON and writes it to the given file, as a single-step suspend
 * lambda. A serialization failure is logged, tracked as an sk_exception analytics event and
 * recorded to Crashlytics, and the lambda returns null without touching the file. A null JSON also
 * returns null. Otherwise the lambda returns whatever AdConfig.write returns.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package pellevan.saykit.core

import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

class SaveConfigLambda(
    val file: File,
    val config: RemoteConfig,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return SaveConfigLambda(
            file,
            config,
            completion as Continuation<Any?>,
        )
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return SaveConfigLambda(file, config, p2 as Continuation<Any?>?).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        val json = try {
            ConfigJson.toJson(this.config)
        } catch (th: Throwable) {
            loggerLazy.value
                .error("[RemoteConfigManager][serializeConfig]", th)
            Analytics.track(
                analyticsTrackerLazy.value,
                "sk_exception",
                null, null, null, 0, 0, 0,
                "[RemoteConfigManager][serializeConfig]",
                th.message,
                2558,
            )
            crashReporterLazy.value
                .crashlytics.recordException(th)
            // Returning here skips the write, so this run leaves the file as it was.
            return null
        }
        return if (json != null) {
            AdConfig.write(this.file, json)
        } else {
            null
        }
    }
}
