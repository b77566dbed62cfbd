package pellevan.saykit.core

/** The outcome of a send; Failure carries its cause. */
internal sealed class Result2
