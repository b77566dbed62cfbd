package pellevan.saykit.util

import java.io.IOException

/** A request that reached no answer, or an answer that was not a success. */
open class NetworkError(message: String, cause: Throwable? = null) : IOException(message, cause)
