package pellevan.saykit.core

/** Says that a state changed; readers look the new state up themselves. */
object ChangeEvent
