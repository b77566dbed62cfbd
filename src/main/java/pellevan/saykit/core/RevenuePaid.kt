/*
 * Ad event reporting paid revenue for an ad, also usable as a filter event.
 */
package pellevan.saykit.core

data class RevenuePaid(val ad: AdData) : AdEvent, FilterEvent
