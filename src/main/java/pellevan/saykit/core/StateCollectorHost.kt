/*
 * Shares the latest state; @Volatile makes a collector's write visible to readers on other
 * threads.
 */
package pellevan.saykit.core

/** Collects the states of its source in order and keeps the last one it saw. */
class StateCollectorHost(val dependencies: Dependencies) {
    fun interface Dependencies {
        fun stateSource(): Any
    }

    @Volatile
    var state: Any? = null
}
