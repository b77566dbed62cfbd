package pellevan.saykit.core

/** ConfigJson reaches the SDK's Gson under this name. */
typealias SharedServices = ServiceRegistry
