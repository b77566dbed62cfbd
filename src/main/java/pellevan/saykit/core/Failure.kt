package pellevan.saykit.core

/**
 * Wraps the throwable that caused the failure.
 */
internal data class Failure(val throwable: Throwable): Result2()
