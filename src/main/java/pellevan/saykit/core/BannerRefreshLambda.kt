/*
 * Runs one banner refresh pass as a single-step suspend lambda with no suspension points, and
 * always returns Unit. Nothing happens until the ad manager reports it is initialized. After that
 * it may send a show_banner analytics event, then asks the banner controller to show the banner
 * unless remote config disables banners.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package pellevan.saykit.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import pellevan.saykit.SayKit

class BannerRefreshLambda(
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return BannerRefreshLambda(completion as Continuation<Any?>)
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return BannerRefreshLambda(p2 as Continuation<Any?>?).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        val adManager = SayKit.getAdManager() as AdManagerImpl
        if (adManager.isInitialized.value) {
            val banner = adManager.services.getBannerController() as BannerController
            val now = banner.services.currentDuration.value
            // The "show_banner" event is sent at most once per interval.
            if (now - banner.lastShowEventTime > showBannerEventInterval) {
                banner.lastShowEventTime = now
                Analytics.track(
                    banner.services.getAnalyticsTracker(),
                    "show_banner",
                    null, null, null, 0, 0, 0, null, null,
                    4094,
                )
            }
            // The banner is shown whether or not an event was sent. Only the disableBanner flag
            // stops it.
            if (!(banner.services.getRemoteConfigProvider() as RemoteConfigProviderImpl).config.disableBanner) {
                banner.showBanner()
            }
        }
        return Unit
    }
}
