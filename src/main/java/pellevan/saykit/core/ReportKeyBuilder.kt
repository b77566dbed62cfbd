/*
 * Reads each field through the delegated KeyDependencies providers, casting each result to its
 * Impl class, and joins the fields in a fixed order.
 */
package pellevan.saykit.core

// Builds a ';'-separated key from the prefix and the current settings, checksum, uptime and
// device id, followed by the revenue and ad value count when they are given.
class DefaultReportKeyBuilder(dependencies: KeyDependencies) : ReportKeyBuilder, KeyDependencies by dependencies {

    fun buildKey(prefix: String, revenue: Float?, adValueCount: Int?): String {
        val reportId = (settings() as SettingsImpl).reportId.toString()

        val configChecksum = (checksumProvider() as ChecksumProviderImpl).checksum()
        val tracker = uptimeTracker() as UptimeTrackerImpl
        // The lock makes the update and the read of elapsed one step for any other thread that
        // locks the same tracker.
        val elapsed = synchronized(tracker) {
            tracker.update()
            tracker.elapsed
        }
        // Truncated to whole seconds, so 90.7 s becomes 90.
        val uptime = elapsed.inWholeSeconds.toString()
        val deviceId = (deviceIdProvider() as DeviceIdProviderImpl).deviceId()
        val lowSettings = settings() as SettingsImpl
        // A non-null override wins over the default; the high value below follows the same rule.
        val lowInPlacement = lowSettings.lowInPlacementOverride.value
            ?: lowSettings.lowInPlacementDefault.value
        val highSettings = settings() as SettingsImpl
        val highInPlacement = highSettings.highInPlacementOverride.value
            ?: highSettings.highInPlacementDefault.value

        val parts = mutableListOf(
            prefix,
            reportId,
            configChecksum,
            uptime,
            deviceId,
            lowInPlacement.toString(),
            highInPlacement.toString()
        )

        // Absent values are skipped, not left as empty fields: with only adValueCount given, the
        // count becomes field eight, where revenue would otherwise be.
        if (revenue != null) {
            parts.add(revenue.toString())
        }
        if (adValueCount != null) {
            parts.add(adValueCount.toString())
        }

        return parts.joinToString(";")
    }
}
