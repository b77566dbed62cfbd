package pellevan.saykit.core

/** A FilterEvent that FilteringFlowCollector lets through. */
interface FilterMatchEvent : FilterEvent
