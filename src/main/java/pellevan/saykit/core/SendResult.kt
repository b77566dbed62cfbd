package pellevan.saykit.core

/** The outcome of sending a batch of events. */
sealed class SendResult {
    /** The server took the events. */
    open class SendSuccess : SendResult()

    /** The server took the events and asks for no more. */
    class SendDeferred : SendSuccess()

    /**
     * Wraps the throwable that caused the failure.
     */
    internal data class Failure(val throwable: Throwable) : SendResult()
}
