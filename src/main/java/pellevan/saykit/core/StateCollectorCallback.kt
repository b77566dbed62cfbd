/*
 * Overwrites the host's state with each value, keeping only the latest.
 */
package pellevan.saykit.core

/** Stores each collected state in its host. */
class StateCollectorCallback(private val host: StateCollectorHost) {
    fun onState(state: Any?) {
        host.state = state
    }
}
