/*
 * Holds one offer's id, token, trial flag, billing period and price as an immutable data class.
 */
package pellevan.saykit.core

data class Offer(
    val id: String,
    val token: String,
    val trial: Boolean,
    val period: String,
    val price: Price,
)
