/*
 * Keeps a few persisted user ids and flags in memory and mirrors them to a JSON file. On first
 * access, init migrates, then reads and decodes storage.json, using defaults when the file is
 * missing, unreadable or cannot be decoded. It copies the values into the fields and then starts a
 * collector on the io dispatcher that serializes all fields and writes them to the file. Each
 * setter calls save, which signals that collector through a one-slot flow, so a burst of changes
 * collapses into fewer writes that carry the latest values. Failures are logged, tracked and
 * reported instead of thrown.
 */
package pellevan.saykit.a

import com.google.gson.reflect.TypeToken

import java.io.File

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import pellevan.saykit.core.ServiceLocator
import pellevan.shared.util.trimOrNullIfBlank

/**
 * Loaded on first access. Every field write signals flow, which writes the fields to disk.
 */
internal object Storage {
    private val file: File = File(ServiceLocator.appDirectories.storageDir, "storage.json")

    var idfv: String? = null
        set(value) { field = value; save() }
    var playerId: String? = null
        set(value) { field = value; save() }

    /**
     * Set once in init from the file; with no setter, it never triggers save.
     */
    private val _overriddenSystemLanguage: Int?
    val overriddenSystemLanguage: Int?
        @Synchronized get() = _overriddenSystemLanguage

    var isSmartUser: Boolean = false
        set(value) { field = value; save() }

    var isPremium: Boolean = false
        set(value) { field = value; save() }

    var rateAppPopupWasShowed: Boolean = false
        set(value) { field = value; save() }

    var consentWasGranted: Boolean = false
        set(value) { field = value; save() }

    /**
     * One buffer slot with DROP_OLDEST means emit never suspends, and a pending signal is replaced
     * rather than queued.
     */
    private val flow = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Sends the signal that writes the fields to storage.json. A signal with no collector yet
     * would be dropped, so it waits for the collector that init starts.
     */
    fun save() {
        ServiceLocator.appScope.launch {
            // The collector reads the fields when it writes, so the order in which these launched
            // signals arrive does not change what ends up in the file.
            flow.subscriptionCount.first { it > 0 }
            flow.emit(Unit)
        }
    }

    init {
        ServiceLocator.storageMigrator.migrate()

        // A missing file, a read failure, null content or a failed decode each fall back to a
        // default StorageData.
        val data = if (!file.exists()) {
            StorageData()
        } else {
            val content = try {
                ServiceLocator.fileHelper.readFile(file)
            } catch (e: Throwable) {
                ServiceLocator.logger.exception("[Storage][readFile]", e)
                ServiceLocator.analytics.trackEvent(
                    eventName = "sk_exception",
                    message = "[Storage][readFile]",
                    details = e.message,
                )
                ServiceLocator.crashReporter.recordException(e)
                null
            }

            if (content == null) {
                StorageData()
            } else {
                deserializeData(
                    json = ServiceLocator.jsonSerializer,
                    content = content,
                ) ?: StorageData()
            }
        }

        // These assignments go through the setters, so each calls save, and those launches wait
        // until the collector below subscribes; blank ids become null.
        idfv = data.idfv.trimOrNullIfBlank()
        playerId = data.playerId.trimOrNullIfBlank()
        isSmartUser = data.isSmartUser
        isPremium = data.isPremium
        rateAppPopupWasShowed = data.rateAppPopupWasShowed
        // The stored key consetWasGranted maps to consentWasGranted here and back again on write.
        consentWasGranted = data.consetWasGranted

        this._overriddenSystemLanguage = data.overriddenSystemLanguage

        ServiceLocator.appScope.launch(ServiceLocator.appDispatchers.io) {
            // conflate lets a write in progress absorb signals that arrive meanwhile, and the next
            // write then sees the newest field values.
            flow
                .conflate()
                .collect {
                    val json = try {
                        ServiceLocator.jsonSerializer.gson.toJson(
                            StorageData(
                                consetWasGranted = consentWasGranted,
                                idfv = idfv,
                                isPremium = isPremium,
                                isSmartUser = isSmartUser,
                                playerId = playerId,
                                rateAppPopupWasShowed = rateAppPopupWasShowed,
                                overriddenSystemLanguage = overriddenSystemLanguage,
                            )
                        )
                    } catch (e: Throwable) {
                        ServiceLocator.logger.exception("[Storage][serializeData]", e)
                        ServiceLocator.analytics.trackEvent(
                            eventName = "sk_exception",
                            message = "[Storage][serializeData]",
                            details = e.message,
                        )
                        ServiceLocator.crashReporter.recordException(e)
                        // A serialization failure skips only this write, and collection continues
                        // for later signals.
                        return@collect
                    }

                    try {
                        ServiceLocator.fileHelper.createFile(file)
                        ServiceLocator.fileHelper.writeFile(
                            content = json,
                            file = file,
                        )
                    } catch (e: Throwable) {
                        // After a write failure the in-memory fields are unchanged, so the next
                        // signal writes them all again.
                        ServiceLocator.logger.exception("[Storage][writeFile]", e)
                        ServiceLocator.analytics.trackEvent(
                            eventName = "sk_exception",
                            message = "[Storage][writeFile]",
                            details = e.message,
                        )
                        ServiceLocator.crashReporter.recordException(e)
                    }
                }
        }
    }

    /**
     * Reports the failure and returns null when decoding throws, so init falls back to defaults.
     */
    private fun deserializeData(json: JsonSerializer, content: String): StorageData? {
        return try {
            json.gson.fromJson(
                content,
                object : TypeToken<StorageData>() {}.type
            )
        } catch (e: Throwable) {
            ServiceLocator.logger.exception("[Storage][deserializeData]", e)
            ServiceLocator.analytics.trackEvent(
                eventName = "sk_exception",
                message = "[Storage][deserializeData]",
                details = e.message,
            )
            ServiceLocator.crashReporter.recordException(e)
            null
        }
    }
}
