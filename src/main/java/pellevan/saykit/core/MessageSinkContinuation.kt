/*
 * Holds what MessageSink.emit needs between suspensions: the value it is resumed with and a label
 * counter.
 */
package pellevan.saykit.core

internal class MessageSinkContinuation(private val sink: MessageSink) {
    var result: Any? = null
    /**
     * Only the sign bit is set here; the lower bits keep emit's step.
     */
    var label: Int = 0

    /**
     * Saves the result, sets the sign bit of label, and re-enters emit with null.
     */
    suspend operator fun invoke(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return sink.emit(null)
    }
}
