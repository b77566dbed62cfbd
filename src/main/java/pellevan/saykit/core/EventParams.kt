package pellevan.saykit.core

/** An event carried over from the old database, waiting to be moved into the events table. */
class EventParams(val payload: ByteArray, val currentTime: Long)
