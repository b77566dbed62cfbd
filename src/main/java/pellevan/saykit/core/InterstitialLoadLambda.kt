/*
 * Callable that loads the loader's current ad if it has one, and otherwise does nothing.
 */
package pellevan.saykit.core

internal class InterstitialLoadLambda(private val loader: InterstitialPreBiddingLoader) {
    operator fun invoke() = loader.loadedAd?.loadAd()
}
