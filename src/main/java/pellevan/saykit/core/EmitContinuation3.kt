package pellevan.saykit.core

internal class EmitContinuation3(private val sink: MessageSink) {
    var result: Any? = null
    var label: Int = 0

    /**
     * Saves the result, sets the sign bit of label, and re-enters emit with null.
     */
    suspend operator fun invoke(result: Any?): Any? {
        val messageSink = sink
        this.result = result
        label = label or Int.MIN_VALUE
        return messageSink.emit(null)
    }
}
