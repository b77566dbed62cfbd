/*
 * Wraps AttributionManager.pollAdid in a callable object, so a suspend caller can start the poll
 * just by invoking it.
 */
package pellevan.saykit.core

import kotlin.time.Duration.Companion.seconds

/**
 * Suspend lambda body that calls [AttributionManager.pollAdid].
 */
class AdidPoller {
    suspend operator fun invoke() {
        // Fixed arguments. Every caller of this lambda polls with these values.
        AttributionManager.pollAdid(15, 2.seconds)
    }
}
