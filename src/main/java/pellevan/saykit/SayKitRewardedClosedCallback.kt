/*
 * Its single abstract method lets a lambda on the Boolean implement it.
 */
package pellevan.saykit

/** Called when a rewarded ad the game asked for has closed; [rewarded] says whether it earned its reward. */
fun interface SayKitRewardedClosedCallback {
    fun invoke(rewarded: Boolean)
}
