package pellevan.saykit.core

/** An event that ItemFilterCollector lets through. */
interface ItemEvent
