/*
 * Applies a JSON document of remote settings onto an existing RemoteConfig, and writes a
 * RemoteConfig back out as JSON. mergeRemoteConfig treats each top-level key as optional.
 * ads_places and ads_groups are merged entry by entry, ads_settings and settings are patched one
 * field at a time, runtime is replaced whole, and game_settings is kept as raw JSON text. toJson
 * emits all six sections, with game_settings parsed back into a tree, so its output has the shape
 * mergeRemoteConfig reads. Neither method keeps state of its own; all state lives in the
 * RemoteConfig passed in.
 */
package pellevan.saykit.core

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import pellevan.saykit.a.StringListTypeToken
import pellevan.shared.util.trimOrNullIfBlank

object ConfigJson {
    /**
     * Two places match when their place values are equal and every other field is ignored, so an
     * incoming entry replaces an existing one even if all its other settings differ.
     */
    private fun isSamePlace(place: AdsPlace, other: AdsPlace): Boolean {
        return other.place == place.place
    }

    /**
     * Mutates config in place and returns nothing, and a section whose key is missing from json is
     * left exactly as it was. Parsing or type errors throw out of this method, and any section or
     * field already written before the failing one stays changed.
     */
    @JvmStatic
    fun mergeRemoteConfig(config: RemoteConfig, json: String) {
        // Malformed JSON throws here, before config is touched.
        val jelem = JsonParser.parseString(json)
        // The root must be a JSON object; an array or primitive root throws here, also before any
        // change.
        val jroot = jelem.asJsonObject

        // Example: with existing places x and y and incoming x' and z, x is removed, leaving y,
        // then x' and z are appended, giving y, x', z.
        if (jroot.has("ads_places")) {
            // Work on a copy so config only sees the result through the assignment below.
            val places = config.ads_places.toMutableList()
            // The whole ads_places value is decoded at once through JsonUtils, so a bad entry
            // throws before the existing list is touched.
            val newPlaces: List<AdsPlace> = JsonUtils.fromJsonElement(jroot.get("ads_places"), AdsPlaceListTypeToken().type)
            // Incoming entries replace existing ones with the same place
            for (place in newPlaces)
                // Removal only scans the existing entries, so two incoming entries with the same
                // place are both kept.
                places.removeAll { other -> ConfigJson.isSamePlace(place, other) }
            // Incoming entries go to the end, so a replaced entry loses its former position in the
            // list.
            places.addAll(newPlaces)
            config.ads_places = places
        }

        // Same merge as ads_places, keyed by group instead of place; for example, existing groups
        // a and b with incoming a' give b, a'.
        if (jroot.has("ads_groups")) {
            val groups = config.ads_groups.toMutableList()
            // Decoding finishes before any removal, so a decode failure leaves ads_groups
            // untouched, though ads_places may already be merged.
            val newGroups: List<PopupConfig> = JsonUtils.fromJsonElement(jroot.get("ads_groups"), AdsGroupListTypeToken().type)
            // Incoming entries replace existing ones with the same group
            for (group in newGroups)
                groups.removeAll { other -> ConfigJson.isSameGroup(group, other) }
            groups.addAll(newGroups)
            // Even an empty incoming array leads here, replacing the list with an equal copy.
            config.ads_groups = groups
        }

        // Patches ads_settings field by field: each key present overwrites one property, each
        // absent key keeps its current value, and keys not checked below are ignored.
        run {
            if (jroot.has("ads_settings")) {
                val ads_settings = config.ads_settings
                // ads_settings must be a JSON object; any other value throws before a single field
                // is patched.
                val jadsSettings = jroot.get("ads_settings").asJsonObject

                // asString accepts any JSON primitive, so a number such as 5 is stored as the text
                // 5, while an object or null throws.
                if (jadsSettings.has("banner_placement")) {
                    ads_settings.banner_placement = jadsSettings.get("banner_placement").asString
                }
                if (jadsSettings.has("interstitial_placement")) {
                    ads_settings.interstitial_placement = jadsSettings.get("interstitial_placement").asString
                }
                if (jadsSettings.has("rewarded_placement")) {
                    ads_settings.rewarded_placement = jadsSettings.get("rewarded_placement").asString
                }
                if (jadsSettings.has("bidding_interstitial_placement")) {
                    ads_settings.bidding_interstitial_placement = jadsSettings.get("bidding_interstitial_placement").asString
                }
                if (jadsSettings.has("bidding_rewarded_placement")) {
                    ads_settings.bidding_rewarded_placement = jadsSettings.get("bidding_rewarded_placement").asString
                }
                // asInt reads a number or numeric text, so 1 and "1" both give 1, while true or
                // non-numeric text throws and stops the merge at this key.
                if (jadsSettings.has("banner_disabled")) {
                    ads_settings.banner_disabled = jadsSettings.get("banner_disabled").asInt
                }
                // The color text is stored as given, with no format check here.
                if (jadsSettings.has("banner_bg_color")) {
                    ads_settings.banner_bg_color = jadsSettings.get("banner_bg_color").asString
                }
                if (jadsSettings.has("banner_bg_padding")) {
                    ads_settings.banner_bg_padding = jadsSettings.get("banner_bg_padding").asInt
                }
                // This ping_events belongs to ads_settings and is separate from the ping_events
                // patched in settings further down.
                if (jadsSettings.has("ping_events")) {
                    ads_settings.ping_events = jadsSettings.get("ping_events").asString
                }
                if (jadsSettings.has("bidding_enabled")) {
                    ads_settings.bidding_enabled = jadsSettings.get("bidding_enabled").asInt
                }
                if (jadsSettings.has("bidding_fb_enabled")) {
                    ads_settings.bidding_fb_enabled = jadsSettings.get("bidding_fb_enabled").asInt
                }
                if (jadsSettings.has("bidding_fb_app")) {
                    ads_settings.bidding_fb_app = jadsSettings.get("bidding_fb_app").asString
                }
                if (jadsSettings.has("bidding_fb_interstitial")) {
                    ads_settings.bidding_fb_interstitial = jadsSettings.get("bidding_fb_interstitial").asString
                }
                if (jadsSettings.has("bidding_fb_rewarded")) {
                    ads_settings.bidding_fb_rewarded = jadsSettings.get("bidding_fb_rewarded").asString
                }
                if (jadsSettings.has("bidding_al_enabled")) {
                    ads_settings.bidding_al_enabled = jadsSettings.get("bidding_al_enabled").asInt
                }
                if (jadsSettings.has("bidding_sp_enabled")) {
                    ads_settings.bidding_sp_enabled = jadsSettings.get("bidding_sp_enabled").asInt
                }
                if (jadsSettings.has("track_waterfall")) {
                    ads_settings.track_waterfall = jadsSettings.get("track_waterfall").asInt
                }
                if (jadsSettings.has("saymed_enabled")) {
                    ads_settings.saymed_enabled = jadsSettings.get("saymed_enabled").asInt
                }
                // The saymed ids are stored as asString returns them, without trimOrNullIfBlank.
                if (jadsSettings.has("saymed_banner_id")) {
                    ads_settings.saymed_banner_id = jadsSettings.get("saymed_banner_id").asString
                }
                if (jadsSettings.has("saymed_interstitial_id")) {
                    ads_settings.saymed_interstitial_id = jadsSettings.get("saymed_interstitial_id").asString
                }
                if (jadsSettings.has("saymed_rewarded_id")) {
                    ads_settings.saymed_rewarded_id = jadsSettings.get("saymed_rewarded_id").asString
                }
                if (jadsSettings.has("maxsdk_enabled")) {
                    ads_settings.maxsdk_enabled = jadsSettings.get("maxsdk_enabled").asInt
                }
                // From here on most string ids pass through trimOrNullIfBlank before being stored,
                // while the placement strings above are stored exactly as asString returns them.
                if (jadsSettings.has("maxsdk_key")) {
                    ads_settings.maxsdk_key = trimOrNullIfBlank(jadsSettings.get("maxsdk_key").asString)
                }
                if (jadsSettings.has("maxsdk_banner_id")) {
                    ads_settings.maxsdk_banner_id = trimOrNullIfBlank(jadsSettings.get("maxsdk_banner_id").asString)
                }
                if (jadsSettings.has("maxsdk_banner_ids")) {
                    // List-valued keys replace the whole stored value with the decoded one; unlike
                    // ads_places they are not merged entry by entry.
                    ads_settings.maxsdk_banner_ids = JsonUtils.fromJsonElement(jadsSettings.get("maxsdk_banner_ids"), MaxsdkBannerIdsTypeToken().type)
                }
                if (jadsSettings.has("maxsdk_native_id")) {
                    ads_settings.maxsdk_native_id = trimOrNullIfBlank(jadsSettings.get("maxsdk_native_id").asString)
                }
                // maxsdk_native_ids is decoded with StringListTypeToken from another package,
                // while the sibling id lists use tokens of their own.
                if (jadsSettings.has("maxsdk_native_ids")) {
                    ads_settings.maxsdk_native_ids = JsonUtils.fromJsonElement(jadsSettings.get("maxsdk_native_ids"), StringListTypeToken().type)
                }
                if (jadsSettings.has("maxsdk_interstitial_id")) {
                    ads_settings.maxsdk_interstitial_id = trimOrNullIfBlank(jadsSettings.get("maxsdk_interstitial_id").asString)
                }
                if (jadsSettings.has("maxsdk_interstitial_ids")) {
                    ads_settings.maxsdk_interstitial_ids = JsonUtils.fromJsonElement(jadsSettings.get("maxsdk_interstitial_ids"), MaxsdkInterstitialIdsTypeToken().type)
                }
                if (jadsSettings.has("maxsdk_rewarded_id")) {
                    ads_settings.maxsdk_rewarded_id = trimOrNullIfBlank(jadsSettings.get("maxsdk_rewarded_id").asString)
                }
                if (jadsSettings.has("maxsdk_rewarded_ids")) {
                    ads_settings.maxsdk_rewarded_ids = JsonUtils.fromJsonElement(jadsSettings.get("maxsdk_rewarded_ids"), MaxsdkRewardedIdsTypeToken().type)
                }
                // disabled_networks arrives as one string rather than a list and is stored through
                // trimOrNullIfBlank without being split here.
                if (jadsSettings.has("disabled_networks")) {
                    ads_settings.disabled_networks = trimOrNullIfBlank(jadsSettings.get("disabled_networks").asString)
                }
                if (jadsSettings.has("amazon_aps_enabled")) {
                    ads_settings.amazon_aps_enabled = jadsSettings.get("amazon_aps_enabled").asInt
                }
                if (jadsSettings.has("amazon_aps_app_id")) {
                    ads_settings.amazon_aps_app_id = trimOrNullIfBlank(jadsSettings.get("amazon_aps_app_id").asString)
                }
                if (jadsSettings.has("amazon_aps_banner_slot_id")) {
                    ads_settings.amazon_aps_banner_slot_id = trimOrNullIfBlank(jadsSettings.get("amazon_aps_banner_slot_id").asString)
                }
                if (jadsSettings.has("amazon_aps_banner_leader_slot_id")) {
                    ads_settings.amazon_aps_banner_leader_slot_id = trimOrNullIfBlank(jadsSettings.get("amazon_aps_banner_leader_slot_id").asString)
                }
                if (jadsSettings.has("amazon_aps_inter_slot_id")) {
                    ads_settings.amazon_aps_inter_slot_id = trimOrNullIfBlank(jadsSettings.get("amazon_aps_inter_slot_id").asString)
                }
                if (jadsSettings.has("amazon_aps_rewarded_slot_id")) {
                    ads_settings.amazon_aps_rewarded_slot_id = trimOrNullIfBlank(jadsSettings.get("amazon_aps_rewarded_slot_id").asString)
                }
                // Timeout and counter values are stored as the given ints with no range check
                // here, so zero or negative values pass through unchanged.
                if (jadsSettings.has("interstitial_timeout")) {
                    ads_settings.interstitial_timeout = jadsSettings.get("interstitial_timeout").asInt
                }
                if (jadsSettings.has("interstitial_timeout_hidden")) {
                    ads_settings.interstitial_timeout_hidden = jadsSettings.get("interstitial_timeout_hidden").asInt
                }
                if (jadsSettings.has("interstitial_noads_hidden")) {
                    ads_settings.interstitial_noads_hidden = jadsSettings.get("interstitial_noads_hidden").asInt
                }
                if (jadsSettings.has("interstitial_autoshow_disabled")) {
                    ads_settings.interstitial_autoshow_disabled = jadsSettings.get("interstitial_autoshow_disabled").asInt
                }
                if (jadsSettings.has("banner_refresh_timeout")) {
                    ads_settings.banner_refresh_timeout = jadsSettings.get("banner_refresh_timeout").asInt
                }
                if (jadsSettings.has("native_refresh_timeout")) {
                    ads_settings.native_refresh_timeout = jadsSettings.get("native_refresh_timeout").asInt
                }
                if (jadsSettings.has("smart_interstitial_delay")) {
                    ads_settings.smart_interstitial_delay = jadsSettings.get("smart_interstitial_delay").asInt
                }
                if (jadsSettings.has("smart_interstitial_max_sessions")) {
                    ads_settings.smart_interstitial_max_sessions = jadsSettings.get("smart_interstitial_max_sessions").asInt
                }
                if (jadsSettings.has("interstitial_reward_enabled")) {
                    ads_settings.interstitial_reward_enabled = jadsSettings.get("interstitial_reward_enabled").asInt
                }
                if (jadsSettings.has("interstitial_reward_times")) {
                    ads_settings.interstitial_reward_times = jadsSettings.get("interstitial_reward_times").asInt
                }
                if (jadsSettings.has("interstitial_reward_timeout")) {
                    ads_settings.interstitial_reward_timeout = jadsSettings.get("interstitial_reward_timeout").asInt
                }
                if (jadsSettings.has("iir_empty_fill")) {
                    ads_settings.iir_empty_fill = jadsSettings.get("iir_empty_fill").asInt
                }
                if (jadsSettings.has("iir_second_timeout")) {
                    ads_settings.iir_second_timeout = jadsSettings.get("iir_second_timeout").asInt
                }
                if (jadsSettings.has("iir_premium")) {
                    ads_settings.iir_premium = jadsSettings.get("iir_premium").asInt
                }
                if (jadsSettings.has("maxsdk_banner_floor")) {
                    // Floor values are decoded through their own type tokens and replace the
                    // stored value whole.
                    ads_settings.maxsdk_banner_floor = JsonUtils.fromJsonElement(jadsSettings.get("maxsdk_banner_floor"), MaxsdkBannerFloorTypeToken().type)
                }
                if (jadsSettings.has("maxsdk_native_floor")) {
                    ads_settings.maxsdk_native_floor = JsonUtils.fromJsonElement(jadsSettings.get("maxsdk_native_floor"), MaxsdkNativeFloorTypeToken().type)
                }
                if (jadsSettings.has("maxsdk_interstitial_floor")) {
                    // The interstitial floor is decoded with FloatListTypeToken rather than a
                    // token of its own like the other floors.
                    ads_settings.maxsdk_interstitial_floor = JsonUtils.fromJsonElement(jadsSettings.get("maxsdk_interstitial_floor"), FloatListTypeToken().type)
                }
                if (jadsSettings.has("maxsdk_rewarded_floor")) {
                    ads_settings.maxsdk_rewarded_floor = JsonUtils.fromJsonElement(jadsSettings.get("maxsdk_rewarded_floor"), MaxsdkRewardedFloorTypeToken().type)
                }
                if (jadsSettings.has("maxsdk_interstitial_floor_extra")) {
                    ads_settings.maxsdk_interstitial_floor_extra = JsonUtils.fromJsonElement(jadsSettings.get("maxsdk_interstitial_floor_extra"), MaxsdkInterstitialFloorExtraTypeToken().type)
                }
                if (jadsSettings.has("maxsdk_rewarded_floor_extra")) {
                    ads_settings.maxsdk_rewarded_floor_extra = JsonUtils.fromJsonElement(jadsSettings.get("maxsdk_rewarded_floor_extra"), MaxsdkRewardedFloorExtraTypeToken().type)
                }
                if (jadsSettings.has("tiktok_id")) {
                    ads_settings.tiktok_id = trimOrNullIfBlank(jadsSettings.get("tiktok_id").asString)
                }
                if (jadsSettings.has("tiktok_appId")) {
                    ads_settings.tiktok_appId = trimOrNullIfBlank(jadsSettings.get("tiktok_appId").asString)
                }
                if (jadsSettings.has("banner_floor_type")) {
                    ads_settings.banner_floor_type = jadsSettings.get("banner_floor_type").asInt
                }
                if (jadsSettings.has("banner_floor_coef")) {
                    // asFloat accepts 0.75 or "0.75" alike; text that is not a number throws.
                    ads_settings.banner_floor_coef = jadsSettings.get("banner_floor_coef").asFloat
                }
                if (jadsSettings.has("maxsdk_interstitial_post_id")) {
                    ads_settings.maxsdk_interstitial_post_id = trimOrNullIfBlank(jadsSettings.get("maxsdk_interstitial_post_id").asString)
                }
                if (jadsSettings.has("maxsdk_rewarded_post_id")) {
                    ads_settings.maxsdk_rewarded_post_id = trimOrNullIfBlank(jadsSettings.get("maxsdk_rewarded_post_id").asString)
                }
                if (jadsSettings.has("post_bidding_times")) {
                    ads_settings.post_bidding_times = jadsSettings.get("post_bidding_times").asInt
                }
                if (jadsSettings.has("post_bidding_frequency")) {
                    ads_settings.post_bidding_frequency = jadsSettings.get("post_bidding_frequency").asInt
                }
                if (jadsSettings.has("post_bidding_coef")) {
                    // post_bidding_coef is the only post_bidding value read as a float; the other
                    // three are ints.
                    ads_settings.post_bidding_coef = jadsSettings.get("post_bidding_coef").asFloat
                }
                if (jadsSettings.has("post_bidding_fetch")) {
                    ads_settings.post_bidding_fetch = jadsSettings.get("post_bidding_fetch").asInt
                }
                if (jadsSettings.has("maxsdk_interstitial_pre_id")) {
                    ads_settings.maxsdk_interstitial_pre_id = trimOrNullIfBlank(jadsSettings.get("maxsdk_interstitial_pre_id").asString)
                }
                if (jadsSettings.has("maxsdk_rewarded_pre_id")) {
                    ads_settings.maxsdk_rewarded_pre_id = trimOrNullIfBlank(jadsSettings.get("maxsdk_rewarded_pre_id").asString)
                }
                if (jadsSettings.has("pre_bidding_await")) {
                    ads_settings.pre_bidding_await = jadsSettings.get("pre_bidding_await").asInt
                }
                if (jadsSettings.has("pre_bidding_iir_disabled")) {
                    ads_settings.pre_bidding_iir_disabled = jadsSettings.get("pre_bidding_iir_disabled").asInt
                }
                if (jadsSettings.has("amed_data")) {
                    ads_settings.amed_data = jadsSettings.get("amed_data").asInt
                }
                if (jadsSettings.has("cross_ad_unit_ad_enabled")) {
                    // This and the other _enabled keys are stored as ints, not booleans, so the
                    // JSON must send numbers rather than true or false.
                    ads_settings.cross_ad_unit_ad_enabled = jadsSettings.get("cross_ad_unit_ad_enabled").asInt
                }
                if (jadsSettings.has("interstitial_lite_id")) {
                    ads_settings.interstitial_lite_id = trimOrNullIfBlank(jadsSettings.get("interstitial_lite_id").asString)
                }
                if (jadsSettings.has("interstitial_lite_type")) {
                    ads_settings.interstitial_lite_type = trimOrNullIfBlank(jadsSettings.get("interstitial_lite_type").asString)
                }
                if (jadsSettings.has("interstitial_lite_times")) {
                    ads_settings.interstitial_lite_times = jadsSettings.get("interstitial_lite_times").asInt
                }
                if (jadsSettings.has("interstitial_lite_networks")) {
                    // Both network lists replace any previous value wholesale; an empty array
                    // still overwrites the old value.
                    ads_settings.interstitial_lite_networks = JsonUtils.fromJsonElement(jadsSettings.get("interstitial_lite_networks"), InterstitialLiteNetworksTypeToken().type)
                }
                if (jadsSettings.has("interstitial_confidence_networks")) {
                    ads_settings.interstitial_confidence_networks = JsonUtils.fromJsonElement(jadsSettings.get("interstitial_confidence_networks"), InterstitialConfidenceNetworksTypeToken().type)
                }
                if (jadsSettings.has("interstitial_ui_enabled")) {
                    ads_settings.interstitial_ui_enabled = jadsSettings.get("interstitial_ui_enabled").asInt
                }
                if (jadsSettings.has("sk_interstitial_popup_enabled")) {
                    ads_settings.sk_interstitial_popup_enabled = jadsSettings.get("sk_interstitial_popup_enabled").asInt
                }
                if (jadsSettings.has("sk_interstitial_popup_delay")) {
                    // Last key this block reads; any other key inside ads_settings has no effect
                    // on config.
                    ads_settings.sk_interstitial_popup_delay = jadsSettings.get("sk_interstitial_popup_delay").asInt
                }
            }
        }

        // runtime is swapped for a newly decoded object instead of being patched, so values the
        // old object held are not carried over.
        if (jroot.has("runtime")) {
            config.runtime = JsonUtils.fromJsonElement(jroot.get("runtime"), RuntimeSettingsTypeToken().type)
        }

        run {
            // Only four keys of settings are read; the rest of that object is ignored, and missing
            // keys keep their current values.
            if (jroot.has("settings")) {
                val settings = config.settings
                // settings must be a JSON object, or this throws after the sections above have
                // already been applied.
                val jroot_settings = jroot.get("settings").asJsonObject

                if (jroot_settings.has("ping_events")) {
                    settings.ping_events = jroot_settings.get("ping_events").asString
                }
                if (jroot_settings.has("anr_service_enabled")) {
                    // The anr_service values are plain ints; true or false instead of a number
                    // throws here.
                    settings.anr_service_enabled = jroot_settings.get("anr_service_enabled").asInt
                }
                if (jroot_settings.has("anr_service_timeout")) {
                    settings.anr_service_timeout = jroot_settings.get("anr_service_timeout").asInt
                }
                if (jroot_settings.has("anr_service_type")) {
                    settings.anr_service_type = jroot_settings.get("anr_service_type").asInt
                }
            }
        }

        // Any JSON value under game_settings is kept as serialized text and replaces the earlier
        // text whole, with no merging of inner keys.
        if (jroot.has("game_settings")) {
            // toString() re-serializes the parsed tree, so the whitespace and formatting of the
            // incoming text are not preserved.
            config.gameSettingsJson = jroot.get("game_settings").toString()
        }
    }

    /**
     * Two groups match when their group values are equal, regardless of their other fields.
     */
    private fun isSameGroup(group: PopupConfig, other: PopupConfig): Boolean {
        return other.group == group.group
    }

    /**
     * Builds the JSON by turning each section into a tree and adding it under the key
     * mergeRemoteConfig reads, so every section is always written, even if empty.
     */
    @JvmStatic
    fun toJson(config: RemoteConfig): String {
        val jobj = JsonObject()
        val gsonLazy = SdkGson.gson
        // Lists use the Write type tokens, distinct from the tokens mergeRemoteConfig decodes them
        // with.
        jobj.add("ads_places", gsonLazy.value.toJsonTree(config.ads_places, AdsPlaceListWriteTypeToken().type))
        jobj.add("ads_groups", gsonLazy.value.toJsonTree(config.ads_groups, AdsGroupListWriteTypeToken().type))
        jobj.add("ads_settings", gsonLazy.value.toJsonTree(config.ads_settings, AdsSettingsTypeToken().type))
        // runtime is written with RuntimeSettingsWriteTypeToken, while mergeRemoteConfig reads it
        // with RuntimeSettingsTypeToken.
        jobj.add("runtime", gsonLazy.value.toJsonTree(config.runtime, RuntimeSettingsWriteTypeToken().type))
        // The settings section is written with GameSettingsTypeToken, while game_settings comes
        // from the stored JSON text below.
        jobj.add("settings", gsonLazy.value.toJsonTree(config.settings, GameSettingsTypeToken().type))
        // gameSettingsJson is reparsed so it is nested as JSON rather than as a quoted string;
        // text that is not valid JSON throws here.
        jobj.add("game_settings", JsonParser.parseString(config.gameSettingsJson))
        // Gson's toString gives compact output without line breaks.
        return jobj.toString()
    }
}
