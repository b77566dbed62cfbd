/*
 * Moves a waterfall on by one entry for each reload event it collects, without reading the event.
 * It looks up the entry that follows the current ad's unit id and loads it. When the current
 * multi-ad is at its last index, or there is no next entry, it reports exhaustion and clears the
 * waterfall and both jobs.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.FlowCollector

internal class InterstitialReloadCollector(
    private val currentAd: AdInfo,
    private val adGroup: WaterfallLoader,
    private val placement: AdShowOptions?,
    private val adUnitId: String,
    private val loadOnly: Boolean,
    private val onResult: (Any) -> Unit
) : FlowCollector<FilterEvent> {
    override suspend fun emit(value: FilterEvent) {
        // Nothing happens for an ad without multi-ad info.
        currentAd.multiAdInfo ?: return
        val nextAdInfo = adGroup.waterfall?.let { adInfos ->
            val currentIndex = adInfos.indexOfFirst { it.ad.adUnitId == currentAd.ad.adUnitId }
            adGroup.waterfall?.getOrNull(currentIndex + 1)
        }
        val currentMultiAdInfo = currentAd.multiAdInfo
        // For example, index 2 with 3 ads is the last ad, so loading stops.
        if ((currentMultiAdInfo != null && currentMultiAdInfo.index == currentMultiAdInfo.ads.size - 1) || nextAdInfo == null) {
            adGroup.dependencies.getAdLoadCallback().onExhausted()
            adGroup.run {
                waterfall = null
                loadJob?.cancel()
                reloadJob?.cancel()
                loadJob = null
                reloadJob = null
            }
        } else {
            adGroup.load(nextAdInfo, placement, adUnitId, loadOnly, onResult)
        }
    }
}
