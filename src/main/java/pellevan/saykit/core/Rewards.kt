/*
 * Analytics event that carries a list of long reward values.
 */
package pellevan.saykit.core

data class Rewards(val items: List<Long>) : AnalyticsEvent()
