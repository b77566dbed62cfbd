package pellevan.saykit.core

/** An event that FilteringCollector lets through. */
interface AdStateEvent
