package pellevan.saykit

/**
 * The game's own switches, given at init. Each default leaves the feature as the SDK runs it.
 */
class SayKitConfig(
    @JvmField var attributionConfigUpdate: Boolean = false,
    @JvmField var customNotificationRequest: Boolean = false,
    @JvmField var disableAutoBanner: Boolean = false,
    @JvmField var disableAutoBannerTimeouts: Boolean = false,
    @JvmField var disableBanner: Boolean = false,
    @JvmField var disableInterstitial: Boolean = false,
    @JvmField var enableSmartInterstitials: Boolean = false,
    /** Negative means the server's segment is kept. */
    @JvmField var overrideAnalyticSegment: Int = -1,
    @JvmField var disableBilling: Boolean = false,
    @JvmField var disablePurchaseValidation: Boolean = false,
)
