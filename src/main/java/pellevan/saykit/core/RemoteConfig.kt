/*
 * Holds remotely supplied ad places, ad groups, ad and runtime settings, game settings and the raw
 * game settings JSON. Lookups find places and groups by their key, and DeepCopy gives a copy whose
 * settings objects are cloned.
 */
package pellevan.saykit.core

class RemoteConfig {

    var ads_places: List<AdsPlace> = listOf()
    var ads_groups: List<PopupConfig> = listOf()
    var ads_settings: AdsSettings = AdsSettings()
    var runtime: RuntimeSettings = RuntimeSettings()

    var settings: GameSettings = GameSettings()

    var gameSettingsJson: String = "{}"

    /**
     * Returns the first place whose key matches; later duplicates are never returned, and null
     * means no match.
     */
    fun findAdsPlace(place: String): AdsPlace? {
        return ads_places.firstOrNull { it.place == place }
    }

    fun findAdsGroup(group: String): PopupConfig? {
        return ads_groups.firstOrNull { it.group == group }
    }

    /**
     * Returns null when no group is keyed "default".
     */
    fun findDefaultAdsGroup()= findAdsGroup("default")

    /**
     * Lists become new lists that hold the same AdsPlace and PopupConfig objects, so changing an
     * element also affects this config.
     */
    fun DeepCopy(): RemoteConfig {
        val result = RemoteConfig()
        result.ads_places = ads_places.toList()
        result.ads_groups = ads_groups.toList()
        result.ads_settings = ads_settings.Clone()
        result.runtime = runtime.Clone()
        result.settings = settings.Clone()
        result.gameSettingsJson = gameSettingsJson
        return result
    }
}
