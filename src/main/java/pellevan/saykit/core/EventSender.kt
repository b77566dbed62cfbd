/*
 * Builds one JSON request from a batch of stored events, posts it on the IO dispatcher and turns
 * the reply into a SendResult. The request carries the app key and an events array. Each entry is
 * the event's own payload object with its record time added.
 */
package pellevan.saykit.core

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import pellevan.saykit.feature.analytics.database.EventEntity

/**
 * Posts a batch of stored events to the analytics server: each event's payload with the time it
 * was recorded. The server answers with its status; "deferred" asks the SDK to stop sending.
 */
class EventSender(private val http: HttpClient, private val appKey: String) {
    suspend fun upload(events: List<EventEntity>): SendResult = withContext(Dispatchers.IO) {
        try {
            val batch = JsonArray()
            for (event in events) {
                // Payload bytes are read as UTF-8. A payload that is not a JSON object throws, and
                // the whole batch becomes a Failure.
                val payload = JsonParser.parseString(event.payload.decodeToString()).asJsonObject
                // Overwrites any time_ms already in the payload; for example, currentTime 1700
                // leaves the entry ending in "time_ms":1700.
                payload.addProperty("time_ms", event.currentTime)
                batch.add(payload)
            }
            val body = JsonObject().apply {
                addProperty("app_key", appKey)
                add("events", batch)
            }
            // Waits at most 30 seconds, and use closes the response after reading it.
            val answer = http.request(URL, 30.seconds, body.toString())?.use { it.readUtf8() }.orEmpty()
            val status = JsonParser.parseString(answer).asJsonObject.get("status")?.asString
            // Only the exact status "deferred" changes the outcome; any other status, or none,
            // counts as success.
            if (status == "deferred") SendResult.SendDeferred() else SendResult.SendSuccess()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SendResult.Failure(e)
        }
    }

    private companion object {
        val URL: HttpUrl = HttpUrl.Builder().scheme("https").host("analytics.example").addPathSegment("events").build()
    }
}
