package pellevan.saykit.core

interface AdLoader {

	val adUnitId: String

	/**
	 * price is nullable, so callers may omit it.
	 */
	suspend fun loadInterstitial(price: Float?, callback: AdLoadCallback): Any?

	suspend fun loadBanner(placement: String, callback: BannerLoadCallback): Any?
}
