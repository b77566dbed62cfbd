/*
 * Checks the app update popup and the notification permission request after a start. With
 * showAppUpdatePopup in the runtime, an AlertDialog titled Update available appears. Its positive
 * button starts a view intent for the store app, or for the store's web page when only a browser
 * resolves. With no popup in the config nothing is shown, and POST_NOTIFICATIONS is requested only
 * when customNotificationRequest is true.
 */
package pellevan.saykit.features

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pellevan.saykit.SayKit
import pellevan.saykit.SayKitConfig

@RunWith(RobolectricTestRunner::class)
class PopupTest : FeatureTest() {
    /**
     * Waits for the update dialog, presses its positive button, and returns the intent the SDK
     * started next.
     */
    private fun clickUpdate(): Intent {
        until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Update available", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is captured inside the
        // wait.
        until { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    @Test
    fun theUpdatePopupOpensTheStoreWhenTheConfigAsks() {
        val component = start("""{"showAppUpdatePopup":true}""")
        assertEquals("market://details?id=pellevan.saykit", clickUpdate().dataString)
        until { events(component, "sk_app_update_popup_click").size == 1 }
        assertEquals(1, events(component, "sk_app_update_popup_show").size)
    }

    @Test
    fun withoutTheStoreAppTheBrowserOpensTheStorePage() {
        // With checkActivities on, starting an intent that no activity resolves fails. Only a
        // browser for the store page is registered, so the market link cannot open.
        shadowOf(app).checkActivities(true)
        val page = "https://play.google.com/store/apps/details?id=pellevan.saykit"
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse(page)).addCategory(Intent.CATEGORY_BROWSABLE),
            browser,
        )
        start("""{"showAppUpdatePopup":true}""")
        assertEquals(page, clickUpdate().dataString)
    }

    @Test
    fun noPopupUnlessTheConfigAsksAndNotificationsAreAskedForOnlyWhenTheGameSaysSo() {
        start(config = SayKitConfig(customNotificationRequest = false))
        // Gives any popup time to be posted before the looper runs and the test checks that none
        // appeared.
        Thread.sleep(200)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertNull(shadowOf(game.get()).lastRequestedPermission)
        // The offerwall starts only when the config enables it.
        assertTrue(server.received.none { it.path.startsWith("/offerwall") })

        // Cancels the first component's work and clears it, so the second start builds a fresh
        // component.
        SayKit.component?.appScope?.cancel()
        SayKit.component = null
        start(config = SayKitConfig(customNotificationRequest = true))
        until { shadowOf(game.get()).lastRequestedPermission != null }
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(game.get()).lastRequestedPermission.requestedPermissions.single())
    }
}
