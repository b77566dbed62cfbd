/*
 * Defines the SDK's log as two abstract writers, log(message) and log(message, throwable), and
 * routes every level and tagged form to one of them. The companion forwards each call to
 * LoggerImpl.shared when the call is made, so code with no container reaches the same log that the
 * container holds.
 */
package pellevan.saykit.core

/**
 * The SDK's log. Every level writes through [log]; an implementation decides where it goes.
 * The companion is the process-wide log that code without a container reaches.
 */
interface Logger {
    var enabled: Boolean

    val isEnabled: Boolean get() = enabled

    fun log(message: String)

    fun log(message: String, throwable: Throwable?)

    fun debug(message: String) = log(message)
    fun d(message: String) = log(message)
    fun info(message: String) = log(message)
    fun warn(message: String) = log(message)
    fun warning(message: String) = log(message)
    fun w(message: String) = log(message)
    /**
     * Only the overloads that take a throwable reach log(message, throwable): e, error, exception
     * and both logException forms. logError does not, because it takes only a message.
     */
    fun e(message: String, throwable: Throwable? = null) = log(message, throwable)
    fun error(message: String, throwable: Throwable? = null) = log(message, throwable)
    fun logError(message: String) = log(message)
    fun exception(message: String, throwable: Throwable) = log(message, throwable)
    fun logException(message: String, throwable: Throwable) = log(message, throwable)

    // The billing parts log a line as its place (tag, method) and what happened.
    fun log(tag: String, msg: String, extra: String?) = log("[$tag][$msg] $extra")
    /**
     * Goes through the three-argument log, so debug("Billing", "buy", "ok") writes "[Billing][buy]
     * ok", and a null message prints as null.
     */
    fun debug(tag: String, method: String, message: String?) = log(tag, method, message)
    fun logException(tag: String, method: String, throwable: Throwable) = log("[$tag][$method]", throwable)

    // Forwards to LoggerImpl.shared when called, not when made: LoggerImpl is made while this
    // interface is being initialized.
    companion object : Logger {
        override var enabled: Boolean
            get() = LoggerImpl.shared.enabled
            set(value) {
                LoggerImpl.shared.enabled = value
            }

        override fun log(message: String) = LoggerImpl.shared.log(message)

        override fun log(message: String, throwable: Throwable?) = LoggerImpl.shared.log(message, throwable)

        /** Stored under [debugKey]; logging is on only while both this and [loggingAllowed] hold. */
        var debugEnabled: Boolean = false
        var loggingAllowed: Boolean = true
        const val debugKey: String = "sk_debug"

        // Formats like the tagged overloads but goes through the given logger's debug(message),
        // which by default calls log(message).
        fun debug(logger: Logger, tag: String, method: String, message: String) =
            logger.debug("[$tag][$method] $message")
    }
}
