/*
 * Holds a process-wide smart-user flag and a signal flow. With replay 1 and DROP_OLDEST, a late
 * collector still gets the last signal and emitting never suspends.
 */
package pellevan.saykit.core

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/** Whether the attribution marked this player a smart user; the flow signals when it does. */
object SmartUserUtils {
    val lock = Any()

    @Volatile
    var isSmartUser: Boolean = false

    val smartUserFlow = MutableSharedFlow<Unit>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
}
