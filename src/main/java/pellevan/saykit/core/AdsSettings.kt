/*
 * Holds the ad section of the remote config as plain mutable fields that the ad code reads by
 * name. Every field starts from an initializer, so an instance that was never filled in already
 * gives flags off, counts and timeouts of 0, coefficients of 1, and empty or null texts and lists.
 * Clone returns whatever SdkGson.copy makes of the object.
 */
package pellevan.saykit.core

/**
 * The ads_settings section of the remote config, named as the server names its keys. Flags are
 * Ints, 1 meaning on; coefficients start at 1, which leaves a floor as it is.
 */
class AdsSettings {
    /**
     * Flags and counts start at 0, so a setting the server never sends reads as off or none.
     */
    var banner_disabled: Int = 0
    var banner_bg_padding: Int = 0
    var bidding_enabled: Int = 0
    var bidding_fb_enabled: Int = 0
    var bidding_al_enabled: Int = 0
    var bidding_sp_enabled: Int = 0
    var track_waterfall: Int = 0
    var saymed_enabled: Int = 0
    var maxsdk_enabled: Int = 0
    var amazon_aps_enabled: Int = 0
    var interstitial_timeout: Int = 0
    var interstitial_timeout_hidden: Int = 0
    var interstitial_noads_hidden: Int = 0
    var interstitial_autoshow_disabled: Int = 0
    /**
     * The number of seconds a displayed banner stays before BannerController loads a replacement;
     * 0 or less turns that refresh off.
     */
    var banner_refresh_timeout: Int = 0
    var native_refresh_timeout: Int = 0
    var smart_interstitial_delay: Int = 0
    var smart_interstitial_max_sessions: Int = 0
    var interstitial_reward_enabled: Int = 0
    var interstitial_reward_times: Int = 0
    var interstitial_reward_timeout: Int = 0
    var iir_empty_fill: Int = 0
    var iir_second_timeout: Int = 0
    var iir_premium: Int = 0
    var banner_floor_type: Int = 0
    var post_bidding_times: Int = 0
    var post_bidding_frequency: Int = 0
    var post_bidding_fetch: Int = 0
    var pre_bidding_await: Int = 0
    var pre_bidding_iir_disabled: Int = 0
    var amed_data: Int = 0
    var cross_ad_unit_ad_enabled: Int = 0
    var interstitial_lite_times: Int = 0
    var interstitial_ui_enabled: Int = 0
    var sk_interstitial_popup_enabled: Int = 0
    var sk_interstitial_popup_delay: Int = 0
    /**
     * BannerController passes this coefficient, together with the shown banner's revenue, when it
     * reloads on refresh.
     */
    var banner_floor_coef: Float = 1f
    var post_bidding_coef: Float = 1f
    /**
     * These texts are declared non-null, so an unset one reads as the empty string rather than
     * null, unlike the nullable ids further down.
     */
    var banner_placement: String = ""
    var interstitial_placement: String = ""
    var rewarded_placement: String = ""
    var bidding_interstitial_placement: String = ""
    var bidding_rewarded_placement: String = ""
    var banner_bg_color: String = ""
    var ping_events: String = ""
    var bidding_fb_app: String = ""
    var bidding_fb_interstitial: String = ""
    var bidding_fb_rewarded: String = ""
    var saymed_banner_id: String = ""
    var saymed_interstitial_id: String = ""
    var saymed_rewarded_id: String = ""
    /**
     * These start as null, so an id the server leaves out is null rather than empty.
     */
    var maxsdk_key: String? = null
    var maxsdk_banner_id: String? = null
    var maxsdk_native_id: String? = null
    var maxsdk_interstitial_id: String? = null
    var maxsdk_rewarded_id: String? = null
    var disabled_networks: String? = null
    var amazon_aps_app_id: String? = null
    var amazon_aps_banner_slot_id: String? = null
    var amazon_aps_banner_leader_slot_id: String? = null
    var amazon_aps_inter_slot_id: String? = null
    var amazon_aps_rewarded_slot_id: String? = null
    var tiktok_id: String? = null
    var tiktok_appId: String? = null
    var maxsdk_interstitial_post_id: String? = null
    var maxsdk_rewarded_post_id: String? = null
    var maxsdk_interstitial_pre_id: String? = null
    var maxsdk_rewarded_pre_id: String? = null
    var interstitial_lite_id: String? = null
    var interstitial_lite_type: String? = null
    /**
     * Lists start as null, not empty; a reader has to treat null as having no entries.
     */
    var maxsdk_banner_ids: List<String>? = null
    var maxsdk_native_ids: List<String>? = null
    var maxsdk_interstitial_ids: List<String>? = null
    var maxsdk_rewarded_ids: List<String>? = null
    var interstitial_lite_networks: List<String>? = null
    var interstitial_confidence_networks: List<String>? = null
    var maxsdk_interstitial_floor_extra: List<String>? = null
    var maxsdk_rewarded_floor_extra: List<String>? = null
    var maxsdk_banner_floor: List<String>? = null
    var maxsdk_native_floor: List<String>? = null
    var maxsdk_rewarded_floor: List<String>? = null
    /**
     * This is the only floor list typed as numbers; the other floor lists above hold strings.
     */
    var maxsdk_interstitial_floor: List<Float>? = null

    /**
     * Returns whatever SdkGson.copy produces for this object.
     */
    fun Clone(): AdsSettings = SdkGson.copy(this)
}
