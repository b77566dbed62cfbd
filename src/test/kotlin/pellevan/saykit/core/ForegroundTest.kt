/*
 * Checks the analytics events that follow foreground changes: sk_app_minimized on entering and
 * leaving, and activity events naming what is in front. The tests set isForeground directly
 * instead of moving a real lifecycle. They then poll the stored events, sorted by id so they keep
 * their stored order, until the expected list appears, running the main looper while they wait.
 */
package pellevan.saykit.core

import com.google.gson.JsonParser
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import pellevan.saykit.SayKit
import pellevan.saykit.SdkTest

@RunWith(RobolectricTestRunner::class)
class ForegroundTest : SdkTest() {
    /** The stored events named [name], in the order they came. */
    private suspend fun events(component: DiComponent, name: String) =
        component.analyticsStorage.getEvents(emptyList(), 1000).sortedBy { it.id }
            .map { JsonParser.parseString(it.payload.decodeToString()).asJsonObject }
            .filter { it.get("name").asString == name }

    /**
     * A missing value is read as 0, so entering the foreground shows as 0 and leaving as 1.
     */
    private suspend fun minimized(component: DiComponent) =
        events(component, "sk_app_minimized").map { it.get("value")?.asInt ?: 0 }

    /** Each `activity` event as "value,value2,extra". */
    private suspend fun activities(component: DiComponent) = events(component, "activity")
        .map { "${it.get("value")?.asInt ?: 0},${it.get("value2")?.asInt ?: 0},${it.get("extra")?.asString}" }

    // The test thread is the main looper's, so it runs the main thread's work while it waits.
    private fun until(condition: suspend () -> Boolean) = runBlocking {
        // Polls every 20 ms for up to 10 seconds; withTimeout throws when time runs out, failing
        // the test.
        withTimeout(10_000) { while (!condition()) { ShadowLooper.idleMainLooper(); delay(20) } }
    }

    @Test
    fun eachForegroundChangeIsReportedAsAppMinimized() {
        SayKit.init(app, "app-key")
        val component = SayKit.component!!
        // The lifecycle observer is added on the main thread; then the game comes to the front and
        // leaves it, as the observer sets it (the process lifecycle is shared by the tests).
        ShadowLooper.idleMainLooper()
        component.appLifecycleState.isForeground.value = true
        until { minimized(component) == listOf(0) }
        component.appLifecycleState.isForeground.value = false
        until { minimized(component) == listOf(0, 1) }
        // Leaving the foreground is this run's end, which the next start reports in sk_app_exit.
        until { component.sharedPreferences.getString("SAYKIT_LAST_TIME", null) != null }
    }

    @Test
    fun theActivityIsTheGameInFrontElseTheShowingAd() {
        SayKit.init(app, "app-key")
        val component = SayKit.component!!
        ShadowLooper.idleMainLooper()
        component.appLifecycleState.isForeground.value = true
        // With the game in front the activity event is "0,1,Game".
        until { activities(component) == listOf("0,1,Game") }
        // A rewarded ad showing as the game leaves the foreground makes the next activity
        // "2,0,AppLovin", named after the ad's network, and it becomes the current activity.
        component.fullscreenAds.currentAd = ShowingRewarded("AppLovin")
        component.appLifecycleState.isForeground.value = false
        until { activities(component) == listOf("0,1,Game", "2,0,AppLovin") }
        assertEquals(RewardedActivity("AppLovin"), component.activityReporter.currentActivity)
    }
}
