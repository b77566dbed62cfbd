package pellevan.saykit.core

/** The type that StoredEntry's type token names; no code reads its fields. */
class StoredEntry
