package pellevan.saykit.core

/** The type that ServerResponse's type token names; no code reads its fields. */
class ServerResponse
