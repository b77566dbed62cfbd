/*
 * Trims the device id, using null when it is blank, and stores it in SayKit's experiment device id
 * state.
 */
package pellevan.saykit.core

import pellevan.saykit.SayKit
import pellevan.shared.util.trimOrNullIfBlank

internal class ExperimentDeviceIdSetter(private val deviceId: String?) {

    suspend fun run() {
        val state = SayKit.experimentDeviceId
        state.setDeviceId(deviceId.trimOrNullIfBlank)
    }
}
