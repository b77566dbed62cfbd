package pellevan.saykit.core

/** The type that SerializedData's type token names; no code reads its fields. */
class SerializedData
