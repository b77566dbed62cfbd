/*
 * Holds the config's settings fields; Clone returns whatever SdkGson.copy gives for this object.
 */
package pellevan.saykit.core

/** The settings section of the remote config; the ANR timeout is in seconds. */
class GameSettings {
    var ping_events: String = ""
    var anr_service_enabled: Int = 0
    var anr_service_timeout: Int = 0
    var anr_service_type: Int = 0

    fun Clone(): GameSettings = SdkGson.copy(this)
}
