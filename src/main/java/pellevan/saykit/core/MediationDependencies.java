/*
 * Gives the MAX mediation setup its context, analytics, config, the interstitial, rewarded, banner
 * and Amazon loaders, a JSON serializer, a crash reporter, the user id source, a scope and the
 * country holder.
 */
package pellevan.saykit.core;

import android.content.Context;

import kotlinx.coroutines.CoroutineScope;

import pellevan.saykit.a.JsonSerializer;

/**
 * What the MAX mediation setup takes from the container: the ad loaders it reports on, the
 * config, events, user id and where the country code goes.
 */
public interface MediationDependencies {
    Context getContext();

    AnalyticsTracker analytics();

    RemoteConfigStore configProvider();

    InterstitialLoader interstitialAds();

    RewardedAdLoader rewardedAds();

    BannerController bannerAds();

    AmazonAdLoader amazonAds();

    JsonSerializer jsonSerializer();

    CrashReporter crashReporter();

    DeviceIdProviderImpl userInfo();

    CoroutineScope scope();

    CountryCode getCountryCode();
}
