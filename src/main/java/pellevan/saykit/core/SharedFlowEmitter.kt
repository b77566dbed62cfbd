package pellevan.saykit.core

internal class SharedFlowEmitter(private val source: EventSource) {
    // The incoming flag is ignored; every change emits the same event
    suspend fun emit(value: Boolean) {
        // Collectors cannot tell true from false and must read the current state themselves.
        source.events.emit(ChangeEvent)
    }
}
