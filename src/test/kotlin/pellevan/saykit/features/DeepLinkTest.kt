/*
 * Checks that deep links reach the game as JSON holding the url and its query parameters,
 * whichever way they arrive: the intent that launched the activity, Adjust's deferred link, or a
 * later intent seen on resume. A link is kept until the game sets its callback. Each link that is
 * passed on records an sk_dl_recieved event whose value gives the link's type. handleLink is also
 * called directly to show which links are dropped.
 */
package pellevan.saykit.features

import android.content.Intent
import android.net.Uri
import com.adjust.sdk.Adjust
import com.google.gson.JsonParser
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pellevan.saykit.SayKit
import pellevan.saykit.core.DeepLinkType

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest : FeatureTest() {
    /**
     * Synchronized because the callback may run off the test thread.
     */
    private val received: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /**
     * Both sides are parsed, so the checks do not depend on key order or spacing.
     */
    private fun json(text: String) = JsonParser.parseString(text)

    @Test
    fun linksReachTheGameAsJsonAndWaitUntilItListens() {
        Adjust.deferredDeeplink = Uri.parse("pellevan.saykit://promo?code=A1")
        val component = start(intent = Intent(Intent.ACTION_VIEW, Uri.parse("pellevan.saykit://open?level=3&hard")))

        // The launching link is kept until the game listens; Adjust's deferred one comes later.
        until { events(component, "sk_dl_recieved").size == 2 }
        assertTrue(received.isEmpty())
        SayKit.setDeepLinkReceivedCallback { received.add(it) }
        until { received.size == 1 }
        // A parameter with no value, hard, maps to an empty string.
        assertEquals(json("""{"url":"pellevan.saykit://open?level=3&hard","parameters":{"level":"3","hard":""}}"""), json(received[0]))

        // A later intent of the game's activity is a warm link.
        game.get().intent = Intent(Intent.ACTION_VIEW, Uri.parse("pellevan.saykit://shop"))
        // Pausing and resuming makes the SDK read the activity's new intent.
        game.pause().resume()
        until { received.size == 2 }
        assertEquals(json("""{"url":"pellevan.saykit://shop","parameters":{}}"""), json(received[1]))
        until { events(component, "sk_dl_recieved").size == 3 }
        val types = events(component, "sk_dl_recieved").map { it.get("value")?.asInt ?: 0 }
        // The types are sorted because the three events need not be recorded in type order; an
        // event with no value counts as 0.
        assertEquals(listOf(0, 1, 2), types.sorted())
    }

    @Test
    fun aLinkOutsideTheGamesFormatIsDropped() {
        val component = start()
        SayKit.setDeepLinkReceivedCallback { received.add(it) }
        val handler = component.deepLinkHandler
        handler.handleLink(Uri.parse("https://other.example/open?x=1"), DeepLinkType.Warm, false)
        // The first link is dropped and this one is passed on, with the package name written in
        // capitals in its path, so the match ignores case.
        handler.handleLink(Uri.parse("HTTPS://link.example/PELLEVAN.SAYKIT/open"), DeepLinkType.Warm, false)
        until { received.size == 1 }
        // The pause gives a dropped link time to arrive before the check that it did not.
        Thread.sleep(100)
        assertEquals(listOf("""{"url":"HTTPS://link.example/PELLEVAN.SAYKIT/open","parameters":{}}"""), received)
        assertEquals(1, events(component, "sk_dl_recieved").size)
    }
}
