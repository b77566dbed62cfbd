/*
 * When invoked, sends an iap_sdk_error analytics event with the given message through the
 * reporter's event sink.
 */
package pellevan.saykit.core

class ReportIapErrorLambda(
    private val eventSource: AnalyticsReporter,
    private val errorMessage: String
) {
    suspend operator fun invoke() {
        // Sends specific error event
        AnalyticsEvents.sendEvent(
            eventSource.context.eventSink, "iap_sdk_error", errorMessage = errorMessage
        )
    }
}
