package pellevan.saykit.util

/** Wraps a failure with the place and inputs that it happened at, for the crash report. */
class SayKitThrowable(cause: Throwable, message: String) : Exception(message, cause)
