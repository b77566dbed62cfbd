/*
 * A fun interface, so Kotlin callers may pass a plain lambda.
 */
package pellevan.saykit

/** Gets each reward the player earns in the offerwall, as the offerwall's JSON. */
fun interface SayKitOfferwallRewardReceivedCallback {
    fun onReward(json: String)
}
