/*
 * Gson-mapped payload holding a skip timer under config.timer and a list of command hashes.
 */
package pellevan.saykit.core

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so absent JSON keys keep these defaults.
 */
class ConfigPayload(
    @SerializedName("config")
    val config: TimerConfig = TimerConfig(),

    @SerializedName("commandHashes")
    val commandHashes: List<String> = emptyList(),
) {
    class TimerConfig(
        @SerializedName("timer")
        val timer: SkipTimer = SkipTimer.DEFAULT,
    )
}
