/*
 * Calls loadAds on the loader for each non-null post-bid state and suspends for as long as the
 * flow is collected.
 */
package pellevan.saykit.a

import kotlinx.coroutines.flow.filterNotNull
import pellevan.saykit.core.RewardedAdLoader
import pellevan.saykit.core.loadAds

suspend fun collectFloorsFor(loader: RewardedAdLoader) {
    loader.context.nativeUpdatesSource.postBidState
        .filterNotNull()
        .collect { result ->
            loader.loadAds()
        }
}
