/*
 * Base class for tests that start the SDK against a local server that serves files from a
 * temporary folder. Before each test it points the server setting at that server, forgets any
 * earlier SDK instance and turns logging on. After each test it cancels the SDK's scope and stops
 * the server.
 */
package pellevan.saykit

import android.app.Application
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import pellevan.saykit.core.ServerUrl
import standin.StandInServer

/** Runs each test against a fresh stand-in server, with the SDK not started yet. */
abstract class SdkTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for every test, so each test gets its own folder.
     */
    protected val data: File = Files.createTempDirectory("standin").toFile()
    protected lateinit var server: StandInServer

    @Before
    fun startServer() {
        server = StandInServer(data)
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl)
        // So the test's start builds a new instance instead of finding the one from the last test.
        SayKit.component = null
        pellevan.saykit.core.LoggerImpl.shared.enabled = true
        // The start keeps logging on only while the debug flag is stored.
        app.getSharedPreferences("saykit", android.content.Context.MODE_PRIVATE).edit()
            .putInt(pellevan.saykit.core.Logger.debugKey, 1).commit()
    }

    @After
    fun stopServer() {
        // The SDK's work ends with its test, so none of it reaches the next one.
        SayKit.component?.appScope?.cancel()
        System.clearProperty(ServerUrl.PROPERTY)
        server.close()
    }

    /** Puts [text] in the server's data folder at [path]. */
    protected fun serve(path: String, text: String) =
        File(data, path).apply { parentFile.mkdirs() }.writeText(text)

    // The main looper runs meanwhile: the start tells the game of its states on the main thread.
    protected fun <T> await(deferred: CompletableDeferred<T>): T {
        // Polls for up to ten seconds, idling the main looper every 5 ms so that work posted to
        // the main thread runs.
        val end = System.currentTimeMillis() + 10_000
        while (!deferred.isCompleted && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
        // A completed deferred returns its value or rethrows its failure; one still open after the
        // ten seconds fails with a timeout after 1 ms.
        return runBlocking { withTimeout(1) { deferred.await() } }
    }
}
