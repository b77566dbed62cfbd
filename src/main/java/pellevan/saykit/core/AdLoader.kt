/*
 * Declares a loader with a unit id, suspending init and banner loads.
 */
package pellevan.saykit.core

interface AdLoader {

	val adUnitId: String

	suspend fun initIfNeeded(adUnitId: String, bannerType: AdSourceType)

	suspend fun loadBanner(floor: Float?, token: BannerToken?): BannerLoadResult
}
