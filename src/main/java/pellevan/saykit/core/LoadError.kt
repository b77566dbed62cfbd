/*
 * Rewarded-ad event that carries the error from a failed ad load.
 */
package pellevan.saykit.core

data class LoadError(val error: AdLoadError) : RewardedEvent
