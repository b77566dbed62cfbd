/*
 * Checks a live server request's name, callback and optional JSON data, then adds it to the
 * LiveRequestsManager queue and starts queue processing. A missing name or callback is recorded as
 * an "sk_exception" analytics event. When live requests are disabled in config, or the data does
 * not parse, the callback gets an error instead.
 */
package pellevan.saykit.a

import com.google.gson.JsonObject
import pellevan.saykit.SayKitRequestLiveServerCallback
import pellevan.saykit.core.AdConfig
import pellevan.saykit.core.LiveRequestsManager
import pellevan.saykit.core.QueuedRequest
import pellevan.saykit.core.isOne
import pellevan.shared.util.trimOrNullIfBlank

internal suspend fun LiveRequestsManager.sendLiveRequest(
    jsonDataWithRequestName: String?,
    data: String?,
    callback: SayKitRequestLiveServerCallback?,
) {
    val requestName = jsonDataWithRequestName.trimOrNullIfBlank
    val dataString = data.trimOrNullIfBlank
    when {
        requestName == null -> {
            deps.analyticsEvents.trackEvent(
                "sk_exception",
                message = "RequestName is null or empty",
            )

            // A null callback here means no one is told; only the analytics event records the
            // failure.
            callback?.let { notifyError(it) }
        }

        callback == null -> {
            deps.analyticsEvents.trackEvent(
                "sk_exception",
                message = "OnRequestResult is null",
                details = requestName,
            )
        }

        else -> {
            if (AdConfig.current.runtime.disable_live_request.isOne()) {
                notifyError(callback)
                return
            }

            // Missing or blank data becomes an empty JsonObject. Data that fails to parse ends the
            // call with an error to the callback.
            val json = dataString?.let { parseJsonObject(it) ?: return notifyError(callback) } ?: JsonObject()

            AdConfig.current.runtime.saypay_env?.let { env ->
                json.addProperty("env", env)
            }

            // The request is enqueued before processQueue runs, so that processing pass can see
            // it.
            queue.add(QueuedRequest(requestName, json, callback))
            processQueue()
        }
    }
}
