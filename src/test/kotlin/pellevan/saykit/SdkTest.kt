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
import pellevan.saykit.core.ServerUrl
import standin.StandInServer

/** Runs each test against a fresh stand-in server, with the SDK not started yet. */
abstract class SdkTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val data: File = Files.createTempDirectory("standin").toFile()
    protected lateinit var server: StandInServer

    @Before
    fun startServer() {
        server = StandInServer(data)
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl)
        SayKit.component = null
        pellevan.saykit.core.LoggerImpl.shared.enabled = true
    }

    @After
    fun stopServer() {
        // The started SDK's work stops with its test, so nothing it sends reaches the next server.
        SayKit.component?.appScope?.cancel()
        System.clearProperty(ServerUrl.PROPERTY)
        server.close()
    }

    /** Puts [text] in the server's data folder at [path]. */
    protected fun serve(path: String, text: String) =
        File(data, path).apply { parentFile.mkdirs() }.writeText(text)

    protected fun <T> await(deferred: CompletableDeferred<T>): T = runBlocking { withTimeout(10_000) { deferred.await() } }
}
