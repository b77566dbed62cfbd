/*
 * Holds the remote config's runtime switches and tuning values as plain mutable properties, each
 * with a default, so a fresh instance is usable before any config arrives.
 */
package pellevan.saykit.core

/**
 * The runtime section of the remote config. It is replaced whole on each merge, so a field the
 * server leaves out goes back to its default here.
 */
class RuntimeSettings {
    /**
     * Switches are Ints rather than Booleans, each 0 unless the server sets it.
     */
    var disable_live_request: Int = 0
    var disable_cv_manager: Int = 0
    var disable_no_fill_events: Int = 0
    var disable_firebase_ad_impression: Int = 0
    var firebase_ad_impression_full_data: Int = 0
    var ads_free_memory_check_enabled: Int = 0
    var disable_ad_overlap_check: Int = 0
    var disable_smart: Int = 0
    var disable_ad_unit_error_check: Int = 0
    var disable_interstitial_lost: Int = 0
    var disable_fb_purchase_manager: Int = 0
    var fb_purchase_ads_revenue: Int = 0
    var fb_purchase_iap_revenue: Int = 0
    var device_power_manager_disabled: Int = 0
    var disable_selective_init: Int = 0
    var debug_mediation: Int = 0
    var disable_max_cache: Int = 0
    var ads_free_memory_count: Int = 0
    var fb_purchase_ads_revenue_session: Int = 0
    var sk_ofw_type: Int = 0
    var segment: Int = 0

    // GDPR consent: whether this player must be asked, and the state of the consent settings.
    var consent_required: Int = 0
    var gdpr_published: Int = 0
    /**
     * Long, unlike the Int flags, so values beyond Int's range fit.
     */
    var gdpr_timestamp: Long = 0
    var google_consent_enabled: Int = 0

    // Analytics sending: a batch of this many events, a send when this many are new, and a
    // timer and a pause between batches in seconds.
    var analytics_batch_size: Int = 100
    var analytics_events_trigger_count: Int = 10
    var analytics_timer_interval: Double = 60.0
    var analytics_batch_delay: Double = 1.0

    var debugMode: Boolean = false
    var showAppUpdatePopup: Boolean = false
    var saypay_env: String? = null
    /**
     * Empty by default, unlike saypay_env and disable_ad_unit_cache, which start null.
     */
    var max_disable_adapter_key: String = ""
    var disable_ad_unit_cache: List<String>? = null

    /**
     * A JSON round trip through SdkGson.copy, so the copy shares no list or other object with this
     * one.
     */
    fun Clone(): RuntimeSettings = SdkGson.copy(this)
}
