/*
 * Checks live requests. SayKit.sendLiveRequest and SayKitBridge queue named requests with optional
 * JSON data, the SDK posts them in batches to /live/request, and each answer comes back as text.
 * Unity gets its results through OnLiveRequestResult. Requests made while a batch is in flight go
 * into the next batch. Unanswered or invalid requests end with an empty answer, and the
 * disable_live_request runtime switch turns requests off. The tests use AdsTest's start,
 * component, waitFor, unity and events helpers.
 */
package pellevan.saykit.live

import com.google.gson.JsonParser
import java.util.Collections
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pellevan.bridge.unity.SayKitBridge
import pellevan.saykit.SayKit
import pellevan.saykit.a.sendLiveRequest
import pellevan.saykit.ads.AdsTest

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LiveRequestsTest : AdsTest() {
    /**
     * Every body posted to /live/request, parsed as a JSON object with app_key, v, ts and
     * requests.
     */
    private fun batches() = server.received.filter { it.path == "/live/request" }
        .map { JsonParser.parseString(it.body).asJsonObject }

    /**
     * Turns the callback into a deferred, so await can block until the answer arrives.
     */
    private fun send(name: String?, data: String? = null): CompletableDeferred<String> =
        CompletableDeferred<String>().also { answer -> SayKit.sendLiveRequest(name, data) { answer.complete(it) } }

    @Test
    fun aRequestGetsItsAnswerThroughSayKitAndUnity() {
        serve("live/request/score.json", """{"points":3}""")
        start(NO_ADS)
        assertEquals("""{"points":3}""", await(send("score", """{"level":2}""")))
        val posted = batches().single()
        assertEquals("app-key", posted["app_key"].asString)
        assertEquals(1, posted["v"].asInt)
        // The times sent are the device's, since the epoch.
        assertEquals(System.currentTimeMillis() / 1000.0, posted["ts"].asDouble, 3600.0)
        val request = posted["requests"].asJsonArray.single().asJsonObject
        assertEquals("score", request["request"].asString)
        assertEquals(2, request["data"].asJsonObject["level"].asInt)

        SayKitBridge.sendLiveRequest("score", null)
        waitFor { unity("OnLiveRequestResult").isNotEmpty() }
        // Unity gets the request name and the response together as JSON, with the response kept as
        // a string.
        assertEquals("""{"request":"score","response":"{\"points\":3}"}""", unity("OnLiveRequestResult").single())
    }

    @Test
    fun requestsQueuedDuringABatchGoInTheNextOneAndUnansweredOnesFail() {
        serve("live/request/a.json", "1")
        serve("live/request/b.json", "\"two\"")
        start(NO_ADS)
        val answers = Collections.synchronizedMap(mutableMapOf<String, String>())
        for (name in listOf("a", "b", "none")) SayKit.sendLiveRequest(name, null) { answers[name] = it }
        waitFor { answers.size == 3 }
        // Nothing is served for none, so its callback gets an empty string.
        assertEquals(mapOf("a" to "1", "b" to "\"two\"", "none" to ""), answers)
        val names = batches().map { batch -> batch["requests"].asJsonArray.map { it.asJsonObject["request"].asString } }
        // a went alone because b and none were queued while a's batch was being sent.
        assertEquals(listOf(listOf("a"), listOf("b", "none")), names)
    }

    @Test
    fun anAnswerNamingAnUnknownRequestIsSkippedAndTheQueueGoesOn() {
        serve("live/request/a.json", "1")
        // The served responses name ghost, a request that was never sent, yet both sends of a
        // below still get their answers.
        serve("live/responses.json", """[{"request":"ghost","response":2}]""")
        start(NO_ADS)
        assertEquals("1", await(send("a")))
        assertEquals("1", await(send("a")))
        // Each send went in a batch of its own.
        assertEquals(2, batches().size)
    }

    @Test
    fun aSendingLoopCancelledWhileItWaitsLetsTheNextRequestGo() {
        serve("live/request/a.json", "1")
        start(NO_ADS)
        // Runs the manager's sending loop directly on the app scope, so the test can cancel it.
        val loop = component.appScope.launch { component.liveRequestsManager.sendLiveRequest("a", null) {} }
        waitFor { batches().size == 1 }

        // The loop waits out the fetch delay after its batch.
        runBlocking { loop.cancelAndJoin() }
        // A new request is still answered after the waiting loop was cancelled.
        assertEquals("1", await(send("a")))
    }

    @Test
    fun badInputEndsWithoutAPost() {
        start(NO_ADS)
        // A null callback posts nothing; it is only reported.
        SayKit.sendLiveRequest("a", "{}", null)
        // A blank name, data that is not JSON, and a JSON array each end with an empty answer and
        // no post.
        assertEquals("", await(send("  ", "{}")))
        assertEquals("", await(send("a", "not json")))
        assertEquals("", await(send("a", "[1]")))
        assertTrue(batches().isEmpty())
        // Among the sk_exception texts that do not start with a bracket, the first two are for the
        // null callback and then the blank name.
        assertEquals(listOf("OnRequestResult is null", "RequestName is null or empty"), events("sk_exception").map { it["extra"].asString }.filter { !it.startsWith("[") }.take(2))
    }

    @Test
    fun theConfigSwitchTurnsRequestsOff() {
        serve("live/request/a.json", "1")
        // This text starts with a comma, so it is joined after NO_ADS in the served ads config.
        start(NO_ADS, ""","runtime":{"disable_live_request":1}""")
        assertEquals("", await(send("a")))
        assertTrue(batches().isEmpty())
    }

    /**
     * NO_ADS is a single JSON member without braces, for start to place inside the config it
     * serves.
     */
    companion object {
        // An ads config with no ad units, so only MAX starts.
        const val NO_ADS = """"track_waterfall":0"""
    }
}
