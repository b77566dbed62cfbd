package pellevan.saykit.core

/** The type that StoredState's type token names; no code reads its fields. */
class StoredState
