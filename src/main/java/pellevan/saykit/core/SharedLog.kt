/*
 * Routes to LoggerImpl.shared, choosing the overload by whether an error is given.
 */
package pellevan.saykit.core

/** The shared log, in the shape the attribution code calls it. */
object SharedLog {
    fun log(message: String, error: Throwable? = null) {
        if (error == null) LoggerImpl.shared.log(message) else LoggerImpl.shared.log(message, error)
    }
}
