/*
 * Checks how localized texts are fetched, read and filled in. The first test runs the whole path.
 * The bridge starts the SDK, which sends the bundled version of each language, reads newer texts
 * from the server, stores them under saykit in filesDir and sends Unity the stored file paths. The
 * others call a DiComponent's LocalizationManager directly to read each compression of an answer,
 * fill placeholders and look up unknown languages and keys.
 */
package pellevan.saykit.core

import android.app.Activity
import com.unity3d.player.UnityPlayer
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pellevan.bridge.unity.SayKitBridge
import pellevan.saykit.SayKit
import pellevan.saykit.SayKitLocalization
import pellevan.saykit.SdkTest
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class LocalizationTest : SdkTest() {
    /**
     * Version "00000002" is newer than the bundled "00000001", so it is the one that gets stored.
     */
    private val english = """{"version":"00000002","language":"en","translations":{"hello":"Hi {1}, {2}"}}"""

    @Test
    fun newerTextsAreFetchedStoredLoadedAndUnityIsToldOfThem() {
        serve("localization/en.json", english)
        server.compression = StandInServer.Compression.Brotli
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).create().get()
        UnityPlayer.messages.clear()
        val updated = CompletableDeferred<String>()
        // A background thread watches Unity's messages and completes updated with the
        // OnLocalizationsUpdated payload, so the await below returns once Unity has been told.
        Thread {
            while (!updated.isCompleted) {
                UnityPlayer.messages.firstOrNull { it[1] == "OnLocalizationsUpdated" }?.let { updated.complete(it[2]) }
                Thread.sleep(20)
            }
        }.start()

        SayKitBridge.init("app-key", null)

        val stored = File(app.filesDir, "saykit/localization_en.json")
        // The payload is a JSON array of the stored file paths.
        assertEquals("[\"${stored.path}\"]", await(updated))
        // The bundled version was asked for, and the fetched one replaced it.
        assertEquals("""{"en":"00000001"}""", server.received.single { it.path.startsWith("/localization/") }.body)
        // Only {1} is given, so {2} stays in the text.
        assertEquals(SayKitLocalization.Translated("hello", "Hi Ann, {2}"), SayKit.getLocalization("hello", "Ann"))
        assertTrue(stored.readText().contains("00000002"))
        // A key with no text comes back from the bridge as the key itself.
        assertEquals("missing", SayKitBridge.getLocalization("missing"))
    }

    @Test
    fun eachCompressionOfTheAnswerIsRead() {
        serve("localization/en.json", english)
        val manager = DiComponent(app, "app-key").localizationManager
        // Every compression the server can send is read back to the same single Localization.
        for (compression in StandInServer.Compression.entries) {
            server.compression = compression
            val answer = Buffer().write(server.localizationAnswer("""{"en":null}"""))
            val read = manager.parseLocalizations(answer).single()
            assertEquals(Localization("00000002", "en", mapOf("hello" to "Hi {1}, {2}")), read)
        }
        // The newest version asked for gets no localizations; an unknown compression is an error.
        assertEquals(emptyList<Localization>(), manager.parseLocalizations(Buffer().write(server.localizationAnswer("""{"en":"00000002"}"""))))
        // The 9 written after the first byte comes back in the error message.
        val unknown = Buffer().writeByte(1).writeInt(9)
        assertEquals("Unknown compression type (9)", runCatching { manager.parseLocalizations(unknown) }.exceptionOrNull()?.message)
    }

    @Test
    fun placeholdersAreFilledOnceEachInOrder() {
        // Each placeholder fills only its first occurrence, a null argument leaves it in place,
        // and inserted text is searched by later placeholders: "{1}-{2}" with "x-{2}" and "y"
        // becomes "x-{2}-{2}" and then "x-y-{2}".
        assertEquals("3 of {1}", LocalizationManager.replacePlaceholders("{1} of {1}", "3", null, null, null, null))
        assertEquals("a {2} c", LocalizationManager.replacePlaceholders("a {2} c", null, null, null, null, null))
        assertEquals("x-y-{2}", LocalizationManager.replacePlaceholders("{1}-{2}", "x-{2}", "y", null, null, null))
    }

    @Test
    fun anUnknownLanguageHasNoTextsAndItsKeysAreNotFound() {
        val manager = DiComponent(app, "app-key").localizationManager
        // No texts exist for "xx", so loading it gives null.
        assertNull(runBlocking { manager.loadLocalization("xx") })
        runBlocking { manager.loadLocalizations() }
        assertEquals(SayKitLocalization.NotFound("nope"), manager.getLocalization("nope", null, null, null, null, null))
        assertEquals("Update", LocalizationText.getText(manager, "sk_app_update_btn"))
    }
}
