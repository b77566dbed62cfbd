/*
 * Keeps up to three localizations (primary, secondary and device language) and answers string
 * lookups from them. Loading tries a storage file for each language, falls back to a bundled asset
 * and copies that asset into storage. Fetching posts the loaded versions to the server, parses a
 * compact binary reply, then stores and swaps in each returned language. The three localization
 * fields are the shared state: load and fetch write them, and getLocalization reads them in
 * secondary, primary, default order. fetch runs the local load first because the request is built
 * from the versions that load filled in.
 */
package pellevan.saykit.core

import com.github.luben.zstd.ZstdInputStream
import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import okhttp3.HttpUrl
import okio.BufferedSource
import okio.GzipSource
import okio.buffer
import okio.source
import org.brotli.dec.BrotliInputStream
import pellevan.saykit.SayKitLocalization
import pellevan.saykit.util.NetworkError
import pellevan.saykit.util.SayKitThrowable
import pellevan.shared.util.trimOrNullIfBlank

/**
 * Loads localizations from storage, bundled assets and the server and resolves translated strings.
 * Lookup order: secondary language, primary language, then the device language as default.
 */
class LocalizationManager(di: SdkContext) : LocalizationController, LocalizationServices by di {
    val config = di.settings.config
    val language = di.settings.platformInfo.language
    /**
     * As a set, equal languages collapse, so emitAvailableFiles checks each distinct storage file
     * once.
     */
    val languages = setOf(config.secondaryLanguage, config.primaryLanguage, language)

    var primaryLocalization: Localization? = null
        private set
    var secondaryLocalization: Localization? = null
        private set
    var defaultLocalization: Localization? = null
        private set

    /**
     * The flow is built with no replay or buffer, so a set emitted while nothing collects is
     * dropped.
     */
    val localizationsChanged = MutableSharedFlow<Set<String>>()

    /** Loads what is stored or bundled, then fetches newer versions of those languages. */
    suspend fun fetch() {
        loadLocalizations()
        fetchRemoteLocalizations()
    }

    suspend fun load() = loadLocalizations()

    /** Tells the game which stored localization files it can read now. */
    suspend fun initialize() = emitAvailableFiles()

    /**
     * Primary is always loaded; secondary and device-language slots are only loaded when they
     * differ from primary, otherwise they keep their previous value. Each read runs on the IO
     * dispatcher.
     */
    suspend fun loadLocalizations() {
        primaryLocalization = withContext(dispatchers.io) {
            loadLocalization(language = config.primaryLanguage)
        }

        if (config.secondaryLanguage != config.primaryLanguage) {
            secondaryLocalization = withContext(dispatchers.io) {
                loadLocalization(language = config.secondaryLanguage)
            }
        }
        if (language != config.primaryLanguage) {
            defaultLocalization = withContext(dispatchers.io) {
                loadLocalization(language = language)
            }
        }
        // Throws IllegalStateException when not one of the three slots could be read from storage
        // or assets.
        check(primaryLocalization != null || secondaryLocalization != null || defaultLocalization != null) {
            "Localizations is empty"
        }
    }

    /**
     * Secondary wins over primary, and only the device-language fallback is reported as Default. A
     * blank or whitespace-only entry counts as missing and falls through to the next slot.
     */
    fun getLocalization(key: String, p1: String?, p2: String?, p3: String?, p4: String?, p5: String?): SayKitLocalization {
        secondaryLocalization?.translations?.get(key).trimOrNullIfBlank()?.let {
            return SayKitLocalization.Translated(key, replacePlaceholders(it, p1, p2, p3, p4, p5))
        }
        primaryLocalization?.translations?.get(key).trimOrNullIfBlank()?.let {
            return SayKitLocalization.Translated(key, replacePlaceholders(it, p1, p2, p3, p4, p5))
        }
        defaultLocalization?.translations?.get(key).trimOrNullIfBlank()?.let {
            return SayKitLocalization.Default(key, replacePlaceholders(it, p1, p2, p3, p4, p5))
        }
        return SayKitLocalization.NotFound(key)
    }

    /**
     * Storage comes first; an absent or unparsable storage file falls back to the bundled asset,
     * whose text is written to storage so the next load reads it from there.
     */
    suspend fun loadLocalization(language: String): Localization? {
        val file = getStorageFile(language)
        val localization = readFileFromStorage(file)?.let { deserializeLocalization(it, source = "storage") }
        if (localization != null) return localization

        val assetFileName = getAssetFileName(language)
        val json = readFromAssets(assetFileName) ?: return null
        val assetLocalization = deserializeLocalization(json, source = "assets") ?: return null
        writeFileToStorage(file, json)
        return assetLocalization
    }

    fun getStorageFile(language: String): File {
        return File(storage.directory, "localization_${language}.json")
    }

    fun getAssetFileName(language: String): String {
        return "saykit_localization_${language}.json"
    }

    /**
     * Only files that exist now are reported, as paths, so a language with neither storage nor
     * asset copy is left out.
     */
    suspend fun emitAvailableFiles() {
        val availableFiles = languages
            .map { getStorageFile(it) }
            .filter { it.exists() }
            .map { it.path }
            .toSet()

        localizationsChanged.emit(availableFiles)
    }

    suspend fun fetchRemoteLocalizations() {
        // The body maps each loaded language to its version; with nothing loaded the map is empty.
        val json = requestSerializer.serialize(
            buildMap<String, String?> {
                primaryLocalization?.let { put(it.language, it.version) }
                secondaryLocalization?.let { put(it.language, it.version) }
                defaultLocalization?.let { put(it.language, it.version) }
            }
        )

        val baseUrl = HttpUrl.Builder()
            .scheme("https")
            .host("app.example")
            .addPathSegment("localization")
            .addPathSegment((localizationUrls as LocalizationUrlsImpl).services.appInfo.id)
            .build()

        // use closes the response source once parsing ends. A malformed reply makes
        // parseLocalizations throw, and that exception leaves this method.
        val remoteLocalizations = withContext(dispatchers.io) {
            fetchBufferedSource(baseUrl, json)?.use { parseLocalizations(it) }
        }

        // A failed request keeps the current localizations untouched.
        if (remoteLocalizations == null) {
            return
        }
        // Each fetched language is stored, so a later load finds it without the server.
        for (fetched in remoteLocalizations) {
            serializeLocalization(fetched)?.let { writeFileToStorage(getStorageFile(fetched.language), it) }
        }

        // The slot rules match loadLocalizations; a language missing from the reply keeps its
        // current localization.
        remoteLocalizations.find { it.language == config.primaryLanguage }?.let {
            primaryLocalization = it
        }
        if (config.secondaryLanguage != config.primaryLanguage) {
            remoteLocalizations.find { it.language == config.secondaryLanguage }?.let {
                secondaryLocalization = it
            }
        }
        if (language != config.primaryLanguage) {
            remoteLocalizations.find { it.language == language }?.let {
                defaultLocalization = it
            }
        }
    }

    /**
     * Every failure is tracked as an event and turned into null, but only NetworkError is also
     * sent to the crash reporter.
     */
    fun fetchBufferedSource(url: HttpUrl, json: String): BufferedSource? {
        return try {
            http.request(url, timeout = 5.toDuration(DurationUnit.SECONDS), json = json)
        } catch (e: Throwable) {
            eventTracker.track("sk_exception", data = "sk_localization_error", message = e.message)
            if (e is NetworkError) {
                crashReporter.recordException(SayKitThrowable(e, "[LocalizationManager][loadBufferedSource] url=$url, json=$json"))
            }
            null
        }
    }

    fun readFileFromStorage(file: File): String? {
        return try {
            // A missing file returns null without logging, since that is the normal case before
            // any copy is stored.
            if (!file.exists()) return null
            file.readText(Charsets.UTF_8)
        } catch (e: Throwable) {
            eventTracker.track("sk_exception", data = "sk_localization_error", message = e.message)
            crashReporter.recordException(SayKitThrowable(e, "[LocalizationManager][readFileFromStorage] file=$file"))
            null
        }
    }

    /**
     * mkdirs creates the storage directory on first write; write errors are logged and swallowed,
     * so the caller carries on with its in-memory copy.
     */
    fun writeFileToStorage(file: File, json: String) {
        try {
            file.parentFile?.mkdirs()
            file.writeText(json, Charsets.UTF_8)
        } catch (e: Throwable) {
            eventTracker.track("sk_exception", data = "sk_localization_error", message = e.message)
            crashReporter.recordException(SayKitThrowable(e, "[LocalizationManager][writeFileToStorage] file=$file, json=$json"))
        }
    }

    suspend fun readFromAssets(name: String): String? {
        val assetExists = assets.exists(name)
        if (!assetExists) return null

        return try {
            assets.readText(name)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            eventTracker.track("sk_exception", data = "sk_localization_error", message = e.message)
            crashReporter.recordException(SayKitThrowable(e, "[LocalizationManager][readFileFromAssets] name=$name"))
            null
        }
    }

    fun serializeLocalization(localization: Localization): String? {
        return try {
            val gson = gsonProvider.gson
            gson.toJson(localization, Localization::class.java)
        } catch (e: Throwable) {
            eventTracker.track("sk_exception", data = "sk_localization_error", message = e.message)
            crashReporter.recordException(SayKitThrowable(e, "[LocalizationManager][serializeLocalization] localization=$localization"))
            null
        }
    }

    fun deserializeLocalization(json: String, source: String): Localization? {
        return try {
            gsonProvider.gson.fromJson(json, Localization::class.java)
        } catch (e: Throwable) {
            eventTracker.track(
                "sk_exception",
                data = "deserializeLocalization: source=$source jsonLength=${json.length}",
                message = e.message
            )
            // The full JSON goes only to the crash report; the tracked event carries its length.
            crashReporter.recordException(SayKitThrowable(e, "[LocalizationManager][deserializeLocalization] source=$source  jsonLength=${json.length} json=$json"))
            null
        }
    }

    /**
     * Reads a 4-byte big-endian id: 1 is GZip, 2 Brotli, 3 ZStd; any other value throws.
     */
    fun readCompressionType(source: BufferedSource): Compression {
        return when (val compression = source.readInt()) {
            1 -> Compression.GZip
            2 -> Compression.Brotli
            3 -> Compression.ZStd
            else -> error("Unknown compression type ($compression)")
        }
    }

    /**
     * Layout: one flag byte (zero means no data), the compression id, the compressed key list,
     * then language blocks until the stream ends. An empty key list or no language blocks throws.
     */
    fun parseLocalizations(source: BufferedSource): List<Localization> {
        val hasLocalizations = source.readByte().toInt() != 0
        if (!hasLocalizations) return emptyList()
        val compression = readCompressionType(source)
        val keys = readStringList(source, compression)
        check(keys.size > 0) { "Keys is empty" }
        val localizations = readLocalizations(source, compression, keys)
        check(localizations.size > 0) { "Localizations is empty" }
        return localizations
    }

    /**
     * Each block is a one-byte length and that many UTF-8 bytes of language code, a compressed
     * translation list, then an 8-byte version. Translations pair with keys by position, so both
     * lists must be equally long.
     */
    fun readLocalizations(source: BufferedSource, compression: Compression, keys: List<String>): List<Localization> {
        val result = mutableListOf<Localization>()

        while (true) {
            // A missing length byte marks the end of the data
            val lengthBytes = ByteArray(1)
            // read returns -1 at end of stream, which ends the loop through the null length.
            val read = source.read(lengthBytes)
            val length = if (read < 1) null else lengthBytes[0].toLong()
            val language = length?.let { source.readString(it, Charsets.UTF_8) } ?: break

            val translations = readStringList(source, compression)

            check(translations.size > 0) { "Translations is empty ($language)" }

            check(keys.size == translations.size) { "Keys size != translations size ($language, ${keys.size}, ${translations.size})" }

            val version = source.readString(8, Charsets.UTF_8)
            result.add(Localization(version, language, translations = keys.zip(translations).toMap()))
        }

        return result
    }

    /**
     * Reads a 4-byte big-endian compressed size and that many bytes, decompresses them with the
     * given codec, then splits the result into strings.
     */
    fun readStringList(source: BufferedSource, type: Compression): List<String> {
        val compressedSize = source.readInt().toLong()
        val compressedBytes = source.readByteArray(compressedSize)

        val decompressedBytes = when (type) {
            Compression.GZip -> GzipSource(ByteArrayInputStream(compressedBytes).source()).buffer().use { it.readByteArray() }
            Compression.Brotli -> BrotliInputStream(ByteArrayInputStream(compressedBytes)).source().buffer().use { it.readByteArray() }
            Compression.ZStd -> ZstdInputStream(ByteArrayInputStream(compressedBytes)).source().buffer().use { it.readByteArray() }
        }

        // Each string is prefixed with its unsigned 16-bit length
        return ByteArrayInputStream(decompressedBytes).source().buffer().use { dataSource ->
            buildList {
                while (!dataSource.exhausted()) {
                    try {
                        // The mask reads the length as unsigned: bytes FF FF give readShort -1,
                        // and -1 and 0xFFFF is 65535.
                        val length = dataSource.readShort().toInt() and 0xFFFF
                        add(dataSource.readString(length.toLong(), Charsets.UTF_8))
                    } catch (e: Exception) {
                        // A length running past the end of the data surfaces as this
                        // IllegalStateException.
                        throw IllegalStateException("Corrupted data: failed to read complete string from prefixed length", e)
                    }
                }
            }
        }
    }

    /**
     * Throws when the stored or bundled file names a different language than requested.
     */
    suspend fun getLocalizationForLanguage(language: String): Localization? {
        val localization = loadLocalization(language) ?: return null
        check(localization.language == language) { "Languages are not equal (${localization.language}, ${language})" }

        return localization
    }

    /**
     * An empty list logs nothing; otherwise the event carries the load time in whole milliseconds.
     */
    fun logLoadTime(list: List<Localization>, duration: Duration) {
        if (list.isEmpty()) return
        val jsonData = JsonObject()
        fillJsonObject(list, jsonData)
        eventTracker.track(
            "sk_localization_load", duration = duration.inWholeMilliseconds, data = jsonData.toString()
        )
    }

    companion object {
        /**
         * Writes one property per localization, language to version, such as en to the version
         * string; entries with a null version are skipped.
         */
        fun fillJsonObject(list: List<Localization>, jsonData: JsonObject) {
            for (localization in list) {
                val version = localization.version ?: continue
                jsonData.addProperty(localization.language, version)
            }
        }

        /**
         * Each marker is replaced once, first occurrence only: with p1 = x, the template {1} and
         * {1} gives x and {1}. A null argument leaves its marker as is. Replacement runs from 1 to
         * 5, so a value for p1 containing {2} is itself filled by p2.
         */
        fun replacePlaceholders(
            template: String,
            p1: String?,
            p2: String?,
            p3: String?,
            p4: String?,
            p5: String?,
        ): String {
            var result = template
            p1?.let { result = result.replaceFirst("{1}", it) }
            p2?.let { result = result.replaceFirst("{2}", it) }
            p3?.let { result = result.replaceFirst("{3}", it) }
            p4?.let { result = result.replaceFirst("{4}", it) }
            p5?.let { result = result.replaceFirst("{5}", it) }
            return result
        }
    }
}
