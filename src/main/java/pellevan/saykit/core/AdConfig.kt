package pellevan.saykit.core

/** The remote config holder, under the name the ad and live code reads it by. */
typealias AdConfig = RemoteConfigStore
