/*
 * Five causes; the enum itself holds no data and no behavior.
 */
package pellevan.saykit.core

/** Why the stored events are sent now. */
enum class SyncTrigger {
    NewEvent,
    NewPriorityEvent,
    Timer,
    AppStart,
    SendSuccess,
}
