/*
 * Fetches pending offerwall rewards and later hands each one to the game, and builds the page URL
 * the offerwall shows. prepare replaces the pending list and runOfferwall drains it, so a reward
 * reaches deliver only after a prepare that fetched it, and only once.
 */
package pellevan.saykit.core

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl

/** The offerwall's start: [prepare] gets it ready, [runOfferwall] then runs it. */
interface Offerwall {
    suspend fun prepare()

    suspend fun runOfferwall()
}

/**
 * The offerwall server's page, which the player earns rewards in, and the rewards the server
 * credited while the game was not running: fetched on prepare, handed to [deliver] on run.
 */
internal class OfferwallImpl(
    private val http: HttpClient,
    private val appKey: String,
    private val deviceInfo: DeviceInfoImpl,
    private val logger: Logger,
    private val deliver: (String) -> Unit,
) : Offerwall {
    /**
     * Written by prepare and read by runOfferwall, which may run on different threads.
     */
    @Volatile
    private var pending: List<JsonElement> = emptyList()

    /**
     * Extra path segments follow offerwall, so url("rewards") addresses offerwall/rewards, and
     * every URL carries the app key and device id.
     */
    private fun url(vararg path: String) = HttpUrl.Builder()
        .scheme("https")
        .host("offerwall.example")
        .addPathSegment("offerwall")
        .apply { path.forEach { addPathSegment(it) } }
        .addQueryParameter("app_key", appKey)
        .addQueryParameter("device_id", deviceInfo.deviceId)

    /** The page for [placement]; [noAds] asks it to leave out offers that show ads. */
    fun pageUrl(placement: String, noAds: Boolean): String = ServerUrl.resolve(
        url().addQueryParameter("placement", placement).addQueryParameter("no_ads", if (noAds) "1" else "0").build(),
    ).toString()

    override suspend fun prepare() {
        // A null body gives an empty list. So does any failure, such as a response that is not a
        // JSON array, and either way rewards fetched earlier but not yet run are discarded.
        pending = try {
            withContext(Dispatchers.IO) {
                http.get(url("rewards").build(), 10.seconds)?.let { JsonParser.parseString(it).asJsonArray.toList() }.orEmpty()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger.log("[Offerwall][prepare]", e)
            emptyList()
        }
    }

    override suspend fun runOfferwall() {
        val rewards = pending
        // Cleared before delivering, so a second run without a new prepare delivers nothing.
        pending = emptyList()
        rewards.forEach { deliver(it.toString()) }
    }
}
