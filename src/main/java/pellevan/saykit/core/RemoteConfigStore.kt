/*
 * Keeps the remote config in three stages: the saved file, the loaded copy and the active config.
 * download only updates the file, load only fills loadedConfig, and activate swaps that copy in.
 * To run with new server values, a caller needs download, load and activate in that order, which
 * is what reload does.
 */
package pellevan.saykit.core

import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import pellevan.saykit.util.NetworkError

/**
 * The remote config of the game. [download] merges the server's config into the saved one and
 * saves it, [load] reads the saved config, [activate] makes it the one the SDK runs with and tells
 * the game. The rest of the code reads [config] (also as AdConfig.current).
 */
object RemoteConfigStore {
    /**
     * Replaced only by activate.
     */
    @Volatile
    var config: RemoteConfig = RemoteConfig()
        private set

    val current: RemoteConfig get() = config

    /** Whether the player must be asked for GDPR consent. */
    val consentRequired: Boolean get() = config.runtime.consent_required == 1

    /** The game's callback, called each time a config is activated. */
    @Volatile
    var remoteConfigCallback: (() -> Unit)? = null

    /**
     * Null until load runs; while it is null, activate leaves config unchanged.
     */
    @Volatile
    private var loaded: RemoteConfig? = null

    /** What load() read, before it is activated; the start applies its ad settings first. */
    val loadedConfig: RemoteConfig? get() = loaded

    /**
     * The app key and version of the last download call, recorded even when that download then
     * fails.
     */
    @Volatile
    private var lastDownload: Pair<String, String>? = null

    /**
     * Evaluated on each access, so it follows the current app directory.
     */
    private val file: File get() = File(ServiceLocator.appDirectories.directory, "remote_config.json")

    suspend fun download(appKey: String, appVersion: String) {
        lastDownload = appKey to appVersion
        val url = HttpUrl.Builder()
            .scheme("https")
            .host("app.example")
            .addPathSegment("config")
            .addPathSegment(appKey)
            .addQueryParameter("version", appVersion)
            .build()
        // Starts from the saved config, or the defaults when none is saved, and merges the server
        // JSON into it before saving. A null body throws NetworkError before the file is read.
        withContext(ServiceLocator.appDispatchers.io) {
            val json = ServiceLocator.httpClient.get(url, 10.seconds) ?: throw NetworkError("Empty config: $url")
            val merged = readSaved()
            ConfigJson.mergeRemoteConfig(merged, json)
            @Suppress("UNCHECKED_CAST")
            withContext(coroutineContext, SaveConfigLambda(file, merged, null) as suspend CoroutineScope.() -> Any?)
        }
    }

    suspend fun load() {
        // A missing file gives a default RemoteConfig, never null.
        loaded = withContext(ServiceLocator.appDispatchers.io) { readSaved() }
    }

    suspend fun activate() {
        loaded?.let { config = it }
        // The callback step runs even when nothing was loaded.
        RemoteConfigCallbackLambda().run()
    }

    /** Downloads the config again for the last app key and version, then runs with it. */
    suspend fun reload() {
        // Without an earlier download, only load and activate run; if download throws, reload
        // stops before load.
        lastDownload?.let { (appKey, appVersion) -> download(appKey, appVersion) }
        load()
        activate()
    }

    /** Replaces [file] with [json] whole: a reader sees the old file or the new one. */
    fun write(file: File, json: String): Any? {
        // Creates the directory so the first save works.
        file.parentFile?.mkdirs()
        val temp = File(file.path + ".tmp")
        temp.writeText(json)
        // A failed rename throws IllegalStateException and leaves the .tmp file behind.
        check(temp.renameTo(file)) { "Can't replace $file" }
        return Unit
    }

    /** The saved config, or the defaults when none was saved yet. */
    private fun readSaved(): RemoteConfig = RemoteConfig().also { config ->
        if (file.exists()) ConfigJson.mergeRemoteConfig(config, file.readText())
    }

    // Continuation-passing forms of the above, which the resume frames re-enter.

    fun saveToFile(store: RemoteConfigStore?, file: File?, frame: SaveToFileContinuation): Any? {
        // Null arguments fall back to this store and its default file; the JSON written is of the
        // active config, not the loaded one.
        val source = store ?: this
        @Suppress("UNCHECKED_CAST")
        return suspend { write(file ?: this.file, ConfigJson.toJson(source.config)) }
            .startCoroutineUninterceptedOrReturn(frame.completion as Continuation<Any?>)
    }

    /**
     * Returns activate's result, or the suspension marker while it is suspended; the continuation
     * is resumed when it finishes.
     */
    fun process(continuation: Continuation<Any?>): Any? =
        suspend { activate() }.startCoroutineUninterceptedOrReturn(continuation)
}
