/*
 * Event classes the ad loaders emit, grouped by marker interfaces: RewardedEvent for full-screen
 * listeners, LoadEvent for the bidding loaders, and FilterEvent. One class may implement several
 * of them, so AdLoadedEvent can go into any of those streams. The type aliases let other names
 * refer to the same classes.
 */
package pellevan.saykit.core

/** What happens to a full-screen ad, as its listeners report it. */
sealed interface RewardedEvent

typealias AdEvent = RewardedEvent

/** What the post- and pre-bidding loaders report. */
sealed interface LoadEvent

typealias LoaderEvent = LoadEvent

/**
 * The sealed interfaces limit their subtypes to this package and module, so a when over
 * RewardedEvent or LoadEvent can be exhaustive.
 */
data class AdLoadedEvent(val adInfo: AdInfo) : RewardedEvent, FilterEvent, LoadEvent

/** Every ad unit failed to load. */
data class AdLoadErrorEvent(val error: AdError) : RewardedEvent

typealias LoadErrorEvent = LoadError

/** An ad failed to load and there was no ad before. */
data class LoadFailed(val error: AdError) : FilterEvent

/**
 * These four names all denote the single Reloaded type.
 */
typealias ReloadedAdInfo = Reloaded
typealias AdReloaded = Reloaded
typealias AdReloadedEvent = Reloaded
typealias ReloadedEvent = Reloaded

/** A loaded ad expired and its reload failed. */
data class RewardedReloadFailed(val error: AdError, val adInfo: AdInfo) : RewardedEvent, FilterEvent

typealias AdReloadFailed = RewardedReloadFailed
typealias AdReloadFailedEvent = RewardedReloadFailed

/** The reload of a post- or pre-bidding ad failed; it may have had no ad before. */
data class ReloadFailed(val error: AdError, val adInfo: AdInfo?) : LoadEvent

typealias ReloadFailedEvent = ReloadFailed

data class AdHiddenEvent(val adInfo: AdInfo) : RewardedEvent

data class AdClickedEvent(val ad: AdData) : RewardedEvent

data class RewardedReceived(val adInfo: AdInfo) : RewardedEvent

typealias RevenuePaidEvent = RevenuePaid
typealias AdRevenueEvent = RevenuePaid

/**
 * Gives RevenuePaid an adInfo property; it returns the AdData held in ad, not an AdInfo.
 */
val RevenuePaid.adInfo: AdData get() = ad
