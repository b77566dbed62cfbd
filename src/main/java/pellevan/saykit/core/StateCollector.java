/*
 * Reacts to each new PostBiddingConfig for the interstitial loader.
 */
package pellevan.saykit.core;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class StateCollector implements FlowCollector {
    public final InterstitialLoader processor;

    public StateCollector(InterstitialLoader interstitialLoader) {
        this.processor = interstitialLoader;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        PostBiddingConfig config = (PostBiddingConfig) obj;
        InterstitialLoader interstitialLoader = this.processor;
        // The post-bidding loader receives the config first, so the best loaded ad is picked under
        // the new settings. If none is found, no load is scheduled.
        interstitialLoader.getDeps().getPostBiddingLoader().updateConfig(config);
        AdInfo findBestLoaded = interstitialLoader.findBestLoaded(config.getLoadState());
        if (findBestLoaded != null) {
            interstitialLoader.scheduleLoad(findBestLoaded);
        }
        return Unit.INSTANCE;
    }
}
