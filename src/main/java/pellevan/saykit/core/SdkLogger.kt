package pellevan.saykit.core

/** The offerwall's name for the SDK's log. */
typealias SdkLogger = Logger
