package pellevan.saykit.core

// A suspend block that does nothing.
class EmptySuspendAction : suspend () -> Unit {
    /**
     * Returns immediately without ever suspending.
     */
    override suspend fun invoke() {
    }
}
