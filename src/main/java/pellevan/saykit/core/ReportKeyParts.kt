/*
 * Supplies the parts of a report key: the segment, placement levels, a config checksum, uptime and
 * an install id. The short extension names at the end all route to buildKey.
 */
package pellevan.saykit.core

import android.content.SharedPreferences
import java.util.UUID
import java.util.zip.CRC32
import kotlin.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import pellevan.saykit.SayKit
import pellevan.shared.platform.CurrentDuration

/** The settings a report key names: the analytics segment and the placement levels. */
class SettingsImpl {
    // The game's override wins over the segment the server gives.
    val reportId: Int
        get() = SayKit.localConfig.overrideAnalyticSegment.takeIf { it >= 0 } ?: RemoteConfigStore.config.runtime.segment

    /**
     * Null means no override is set; the default flows start at 0.
     */
    val lowInPlacementOverride = MutableStateFlow<Int?>(null)
    val lowInPlacementDefault = MutableStateFlow(0)
    val highInPlacementOverride = MutableStateFlow<Int?>(null)
    val highInPlacementDefault = MutableStateFlow(0)
}

/** A checksum of the remote config in use, so a report names the config it ran with. */
class ChecksumProviderImpl {
    /**
     * CRC32 of the active config's JSON in UTF-8, written in lowercase hex without leading zeros,
     * so a value of 0x00ab12cd prints as ab12cd.
     */
    fun checksum(): String =
        CRC32().apply { update(ConfigJson.toJson(RemoteConfigStore.config).toByteArray()) }.value.toString(16)
}

/** How long the SDK has run; [update] brings [elapsed] up to now. */
class UptimeTrackerImpl(private val currentDuration: CurrentDuration) {
    /**
     * Captured once at construction. If it is built at 5 s and updated at 12 s, elapsed becomes 7
     * s.
     */
    private val startedAt = currentDuration.value

    /**
     * Stays ZERO until the first update.
     */
    var elapsed: Duration = Duration.ZERO
        private set

    fun update() {
        elapsed = currentDuration.value - startedAt
    }
}

/** An id of this install, made once and kept in the SDK's preferences; MAX knows the user by it. */
class DeviceIdProviderImpl(private val preferences: SharedPreferences) {
    /**
     * Synchronized so that two first calls cannot each store a different new id.
     */
    @Synchronized
    fun deviceId(): String =
        preferences.getString(KEY, null) ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY, it).apply() }

    /**
     * Both names return the same stored id.
     */
    val userId: String get() = deviceId()
    val deviceId: String get() = deviceId()

    private companion object {
        const val KEY = "sk_device_id"
    }
}

typealias ReportKeyBuilder = AdApi

// The loaders ask for a report key under these names; a missing placement is an empty prefix.
fun DefaultReportKeyBuilder.buildReportKey(placementTag: String?, floor: Float?, floorIndex: Int?): String =
    buildKey(placementTag.orEmpty(), floor, floorIndex)

/**
 * Gives the same result as buildReportKey; only the name differs.
 */
fun DefaultReportKeyBuilder.build(placement: String?, floor: Float?, floorIndex: Int?): String = buildReportKey(placement, floor, floorIndex)

fun DefaultReportKeyBuilder.resolve(placement: String?, floor: Float?, floorIndex: Int?): String = buildReportKey(placement, floor, floorIndex)
