/*
 * Base class for the feature tests. Before each test it resets Adjust, UMP and the static
 * attribution and smart-user flags. It starts the SDK from a Robolectric activity with a served
 * runtime config, and it reads back recorded analytics events. until is the shared waiting loop,
 * and start is the usual first call, because events and game need the component and the activity
 * it sets up.
 */
package pellevan.saykit.features

import android.app.Activity
import android.content.Intent
import com.adjust.sdk.Adjust
import com.google.android.ump.UserMessagingPlatform
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import pellevan.saykit.SayKit
import pellevan.saykit.SayKitConfig
import pellevan.saykit.SdkTest
import pellevan.saykit.core.AttributionManager
import pellevan.saykit.core.DiComponent
import pellevan.saykit.core.SmartUserUtils

/** Starts the SDK from a game activity, with the stand-ins of Adjust and UMP reset. */
abstract class FeatureTest : SdkTest() {
    /**
     * Set by start. Tests use it to change the activity's intent or to drive its lifecycle.
     */
    protected lateinit var game: ActivityController<Activity>

    @Before
    fun resetStandIns() {
        Adjust.reset()
        UserMessagingPlatform.reset()
        AttributionManager.attributionFinished = false
        AttributionManager.adjustAttributionRetryCount = 0
        SmartUserUtils.isSmartUser = false
    }

    /** Waits for [condition], running the main thread's work meanwhile. */
    protected fun until(condition: () -> Boolean) {
        // Gives up after ten seconds by failing check with an IllegalStateException.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            // Runs the tasks pending on the main looper, so work the SDK posts there can finish
            // while the test waits.
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    /** Starts the SDK in a game opened with [intent], and waits until it runs with [runtime]. */
    protected fun start(runtime: String = "{}", config: SayKitConfig = SayKitConfig(), intent: Intent? = null): DiComponent {
        // The runtime text is placed inside a runtime object, so callers pass only its fields, for
        // example {"sk_ofw_type":1}.
        serve("config/app-key.json", """{"runtime":$runtime}""")
        val activated = AtomicBoolean()
        SayKit.setRemoteConfigUpdatedCallback { activated.set(true) }
        game = Robolectric.buildActivity(Activity::class.java, intent).setup()
        SayKit.init(game.get(), "app-key", config)
        // Returns only after the first config activation.
        until { activated.get() }
        return SayKit.component!!
    }

    /** The events named [name] the SDK has recorded so far: those sent, then those kept. */
    protected fun events(component: DiComponent, name: String): List<JsonObject> = runBlocking {
        // Reads up to 1000 events still held in analytics storage, decoding each from its payload
        // bytes; the events already posted come from the server.
        val kept = component.analyticsStorage.getEvents(emptyList(), 1000)
            .map { JsonParser.parseString(it.payload.decodeToString()).asJsonObject }
        (server.events.toList() + kept).filter { it.get("name").asString == name }
    }
}
