package pellevan.saykit.core

/** An entry of EventHistory; no code reads its fields. */
class EventRecord
