/*
 * Filters incoming deep links, reports each accepted link to analytics and passes it to the
 * receive callback as JSON. handleLink is the entry point. Links flagged as pending wait in
 * pendingLinks until processPendingLinks drains them. Delivery itself is handed to a coroutine
 * launched on the shared scope.
 */
package pellevan.saykit.core

import android.net.Uri
import kotlinx.coroutines.launch
import pellevan.saykit.SayKitDeepLinkReceivedCallback

class DeepLinkHandler(sdkContext: SdkContext) : DeepLinkSource, DeepLinkDependencies by sdkContext {
    var callback: SayKitDeepLinkReceivedCallback? = null

    val pendingLinks = ArrayList<Uri>()

    // Dispatches every pending link and empties the queue.
    fun processPendingLinks() {
        pendingLinks.removeAll {
            processDeepLink(it)
            true
        }
    }

    fun handleLink(uri: Uri, type: DeepLinkType, isPending: Boolean) {
        logger.debug("[DeepLinkHandler][handleLink] uri=$uri, type=$type, isPending=$isPending")
        // This is a case-insensitive substring test, and a rejected link is neither tracked nor
        // queued.
        if (!uri.toString().contains(settings.expectedFormat, true)) {
            logger.warning("[DeepLinkHandler][handleLink] Ignoring uri that doesn't match expected format uri=$uri, type=$type")
            return
        }
        // Analytics receives Cold as 0, Warm as 1 and Adjust's Deferred as 2.
        val deepLinkOpenType = when (type) {
            DeepLinkType.Cold -> 0
            DeepLinkType.Warm -> 1
            DeepLinkType.Deferred -> 2
        }
        // A parameter without a value maps to an empty string, and only the first value of a
        // repeated name is kept, so "?a=1&a=2&b" gives a to 1 and b to empty.
        val deepLinkParams = JsonUtils.toJson(
            uri.queryParameterNames.associateWith { uri.getQueryParameter(it).orEmpty() },
            DeepLinkMapTypeToken().type
        )
        // Tracking happens before the pending check, so a queued link is reported once on arrival
        // and not again when it is later processed.
        analyticsTracker.trackEvent("sk_dl_recieved", deepLinkOpenType = deepLinkOpenType, deepLinkUrl = uri.toString(), deepLinkParams = deepLinkParams)
        if (isPending) {
            pendingLinks.add(uri)
            return
        }
        processDeepLink(uri)
    }

    fun processDeepLink(uri: Uri) {
        logger.debug("[DeepLinkHandler][processDeepLink] uri=$uri")
        val data = mapOf(
            "url" to uri.toString(),
            "parameters" to uri.queryParameterNames.associateWith { uri.getQueryParameter(it).orEmpty() }
        )
        callDeepLinkReceivedCallback(JsonUtils.toJson(data, MapTypeToken().type))
    }

    fun callDeepLinkReceivedCallback(json: String) {
        val message = "[DeepLinkHandler][callDeepLinkReceivedCallback] json=$json"
        logger.debug(message)
        scope.launch(block = DeepLinkCallbackTask(this, json, message, null))
    }
}
