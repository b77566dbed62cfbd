/*
 * edid is volatile, so an id set on one thread is seen by readers on other threads; passing null
 * clears it.
 */
package pellevan.saykit.core

/** The device id the game's experiments know the player by; null until the game sets one. */
class ExperimentDeviceIdStore {
    @Volatile
    var edid: String? = null
        private set

    val experimentDeviceId: String? get() = edid

    fun setDeviceId(deviceId: String?) {
        edid = deviceId
    }
}
