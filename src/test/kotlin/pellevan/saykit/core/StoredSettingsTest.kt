/*
 * Checks two stores reached through DiComponent. Storage reads storage.json from the component's
 * storage dir and writes a changed property back to that file later. LastDataStorage keeps the
 * last session id, the last time and a JSON list of app start times in the component's shared
 * preferences. The first test sets SayKit.component and writes the file before reading any Storage
 * property.
 */
package pellevan.saykit.core

import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pellevan.saykit.SayKit
import pellevan.saykit.SdkTest
import pellevan.saykit.a.Storage

@RunWith(RobolectricTestRunner::class)
class StoredSettingsTest : SdkTest() {
    @Test
    fun storageLoadsItsFileAndWritesAChangeBack() {
        val component = DiComponent(app, "app-key")
        SayKit.component = component
        val file = File(component.storage.storageDir, "storage.json")
        file.parentFile.mkdirs()
        file.writeText("""{"idfv":"  ","playerId":"p1","isPremium":true,"overriddenSystemLanguage":3}""")

        // An idfv of only spaces reads back as null.
        assertNull(Storage.idfv)
        assertEquals("p1", Storage.playerId)
        assertTrue(Storage.isPremium)
        Storage.isPremium = false
        Storage.consentWasGranted = true

        // The write-back is not immediate, so the test polls the file for up to five seconds until
        // the new isPremium value appears.
        runBlocking { withTimeout(5_000) { while (!file.readText().contains("\"isPremium\":false")) delay(20) } }
        val saved = file.readText()
        assertTrue(saved.contains("\"consetWasGranted\":true"))
        // A field that was not changed, such as overriddenSystemLanguage, is written back as it
        // was loaded.
        assertTrue(saved.contains("\"overriddenSystemLanguage\":3"))
    }

    @Test
    fun lastDataKeepsTheSessionMarkersAndTheListOfStarts() {
        val component = DiComponent(app, "app-key")
        val first = component.lastData
        first.saveLastSession("s1")
        first.saveLastTime(" ")
        first.saveNewAppStart(100)
        first.saveNewAppStart(250)

        // A second LastDataStorage over the same component reads what the first one saved, so the
        // values live in shared preferences rather than in the object.
        val next = LastDataStorage(component)
        assertEquals("s1", next.lastSessionId)
        // A last time of one space was saved, and it reads back as null.
        assertNull(next.lastTime)
        assertEquals("[100,250]", component.sharedPreferences.getString("SAYKIT_APP_STARTS_TIME", null))

        // A list that does not parse starts again; clearing removes it.
        component.sharedPreferences.edit().putString("SAYKIT_APP_STARTS_TIME", "[1,").commit()
        next.saveNewAppStart(400)
        // The list that failed to parse is dropped and started again with only the new start, 400.
        assertEquals("[400]", component.sharedPreferences.getString("SAYKIT_APP_STARTS_TIME", null))
        next.clearAppStarts()
        assertFalse(component.sharedPreferences.contains("SAYKIT_APP_STARTS_TIME"))
    }
}
