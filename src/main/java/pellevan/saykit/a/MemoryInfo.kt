/*
 * Every read asks the activity manager for a new snapshot, so values are current but each call
 * queries a system service. freeMemory divides bytes by 1048576, so 3221225472 available bytes
 * gives 3072.
 */
package pellevan.saykit.a

import android.app.ActivityManager
import android.content.Context

/** The device's memory, as the activity manager reports it. */
class MemoryInfo(context: Context) {
    private val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    val deviceInfo = DeviceInfo()

    /** Memory still available to apps, in megabytes. */
    fun freeMemory(): Int = (read().availMem / 1048576).toInt()

    private fun read() = ActivityManager.MemoryInfo().also { activityManager.getMemoryInfo(it) }

    /**
     * Inner, so it can build the inner SystemInfo, which reaches the outer read().
     */
    inner class DeviceInfo {
        val systemInfo = SystemInfo()
    }

    inner class SystemInfo {
        /** The device's RAM in bytes. */
        fun calculateRam() = Ram(read().totalMem)
    }

    class Ram(val total: Long)
}
