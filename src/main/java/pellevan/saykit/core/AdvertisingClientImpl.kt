package pellevan.saykit.core

/** The push service's name for Adjust's start, which holds the context Adjust is given. */
typealias AdvertisingClientImpl = AdjustInitializer
