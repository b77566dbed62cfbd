/*
 * Holds suspension state for SourceReader.read: invoke stores the resumed result, sets the sign
 * bit of label and calls read again with null.
 */
package pellevan.saykit.core

import java.io.Closeable
import okio.Buffer
import okio.Source

internal class SourceReadContinuation {
    var source: Source? = null
    var buffer: Buffer? = null
    var closeable: Closeable? = null
    var otherCloseable: Closeable? = null
    var result: Any? = null
    var label: Int = 0

    suspend operator fun invoke(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return SourceReader.read(null)
    }
}
