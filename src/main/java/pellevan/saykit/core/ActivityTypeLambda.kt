/*
 * Records which kind of screen the user is on whenever fullscreen visibility changes, storing it
 * as the activity reporter's current activity and then sending an "activity" event to the
 * reporter's tracker. A visible fullscreen gives a fixed "Game" activity. When it is hidden, the
 * fullscreen ad manager's current ad picks the case: a showing interstitial or rewarded ad is
 * recorded with its placement, and no ad gives the other "Game" activity. In every case the
 * reporter's state is set before the event is sent.
 */
package pellevan.saykit.core

class ActivityTypeLambda(private val owner: ActivityObserver) {
    operator fun invoke(fullscreenVisible: Boolean) {
        if (fullscreenVisible) {
            // Each branch casts the injected dependency to the concrete reporter, so a different
            // implementation throws ClassCastException here.
            val reporter = owner.dependencies.getActivityReporter() as ActivityReporter
            reporter.currentActivity = SimpleActivity(3)
            trackEvent(reporter.dependencies.getTracker(), "activity", null, null, null, 0, 1, 0, "Game", null)
        } else {
            // As a statement, this `when` changes nothing for any current-ad type other than the
            // three listed cases.
            when (val current = (owner.dependencies.getFullscreenAdManager() as AdManagerFullscreen).currentAd) {
                is ShowingInterstitial -> {
                    val reporter = owner.dependencies.getActivityReporter() as ActivityReporter
                    val placement = current.placement
                    reporter.currentActivity = InterstitialActivity(placement)
                    trackEvent(reporter.dependencies.getTracker(), "activity", null, null, null, 1, 0, 0, placement, null)
                }
                is ShowingRewarded -> {
                    val reporter = owner.dependencies.getActivityReporter() as ActivityReporter
                    val placement = current.placement
                    reporter.currentActivity = RewardedActivity(placement)
                    trackEvent(reporter.dependencies.getTracker(), "activity", null, null, null, 2, 0, 0, placement, null)
                }
                null -> {
                    val reporter = owner.dependencies.getActivityReporter() as ActivityReporter
                    reporter.currentActivity = SimpleActivity(0)
                    trackEvent(reporter.dependencies.getTracker(), "activity", null, null, null, 0, 0, 0, "Game", null)
                }
            }
        }
    }
}
