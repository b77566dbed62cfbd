/*
 * Turns AppLovin MAX objects into report data: a loaded ad becomes a Gson JsonObject, and an error
 * becomes a one-line string or a yes/no check on its code. toAdJson always writes "cpm" and then
 * adds each other field only when it is non-null, or only when its flag is true. Flags are written
 * as 1 and never as 0. Each entry in the fill list goes through toAdEntryJson into a nested "ads"
 * array. That array uses the same cpm scaling as the top level.
 */
package pellevan.saykit.core

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import kotlin.math.roundToInt
import pellevan.shared.util.trimOrNullIfBlank

internal object AdJson {

    @JvmStatic
    fun MaxError.describeError(): String {
        val sb = StringBuilder()

        sb.append("[ErrorInfo code: $code, message: $message")
        adLoadFailureInfo?.trimOrNullIfBlank?.let {
            sb.append(", adLoadFailureInfo: $it")
        }
        mediatedNetworkErrorCode
            .takeIf { it > 0 }
            ?.let {
                sb.append(", mediatedNetworkErrorCode: $it")
            }
        mediatedNetworkErrorMessage
            ?.trimOrNullIfBlank
            ?.let {
                sb.append(", mediatedNetworkErrorMessage: $it")
            }
        sb.append("]")

        return sb.toString()
    }

    @JvmStatic
    val MaxError.isConnectionError: Boolean
        get() = code == -1001 || code == -1009

    @JvmStatic
    val MaxError.isNoFillError: Boolean
        get() = code == -5001 || code == 204

    @JvmStatic
    fun MaxAd.toAdJson(
        rewarded: Boolean,
        replace: Boolean,
        floor: Float?,
        floorExtra: List<Any>?,
        floorIndex: Int?,
        bannerFloorCoef: Float?,
        auctionTimers: List<MaxTimer>?,
        isExtraLoading: Boolean?,
        adUnitType: BiddingMode?,
        postBiddingCoef: Float?,
        fill: List<AdInfo>?,
        options: AdShowOptions?,
        lc: Int?,
        sc: Int?,
        interTimer: Int?,
        iir: Int?,
        crossBidding: Boolean,
        liveOrder: Int?,
        liveCpm: Long?,
        liveInfo: List<BiddingMode>?,
        premium: Boolean,
    ): JsonObject {
        val json = JsonObject()
        // Revenue is scaled by 100,000 and rounded, so 0.0123 becomes 1230. roundToInt throws on
        // NaN and clamps values beyond the Int range.
        json.addProperty("cpm", (revenue * 100_000).roundToInt())
        adUnitId?.let { json.addProperty("ad_unit_id", it) }
        creativeId?.let { json.addProperty("creative_id", it) }
        networkName?.lowercase()?.let { json.addProperty("network_name", it) }
        dspName?.let { json.addProperty("dsp_name", it) }
        revenuePrecision?.let { json.addProperty("revenue_precision", it) }
        floor?.let { json.addProperty("floor", it) }
        json.addFloorExtra(floorExtra)
        floorIndex?.let { json.addProperty("floor_index", it) }
        bannerFloorCoef?.let { json.addProperty("banner_floor_coef", it) }
        auctionTimers?.let {
            // The anonymous TypeToken keeps the List<MaxTimer> element type, so Gson serializes
            // the elements as MaxTimer.
            val type = object : TypeToken<List<MaxTimer>>() {}.type
            val array = SdkDI.gson.value.toJsonTree(it, type)
            json.add("timers", array)
        }

        // A false or null flag leaves the key out entirely.
        if (isExtraLoading == true) json.addProperty("extra_load", 1)
        if (rewarded) json.addProperty("rewarded", 1)
        if (replace) json.addProperty("replace", 1)

        // liveInfo takes priority over adUnitType when it is non-null. Keys "a" and "b" give
        // "a-b", and an empty list gives "" rather than falling back.
        val value: String? = liveInfo?.joinToString(separator = "-", transform = { it.adUnitTypeName() })
            ?: adUnitType?.key
        value?.let { json.addProperty("ad_unit_type", it) }

        // A coefficient of exactly 1 is treated as neutral and left out.
        if (postBiddingCoef != null && postBiddingCoef != 1f) json.addProperty("post_bidding_coef", postBiddingCoef)

        // An empty fill list is left out, the same as null.
        fill?.takeIf { it.isNotEmpty() }?.let {
            val array = JsonArray()
            it.forEach {
                array.add(it.toAdEntryJson())
            }
            json.add("ads", array)
        }

        options?.reason?.let { json.addProperty("reason", it) }
        lc?.let { json.addProperty("lc", it) }
        sc?.let { json.addProperty("sc", it) }
        // interTimer is written under "lc_iir" and iir under "sc_iir".
        interTimer?.let { json.addProperty("lc_iir", it) }
        iir?.let { json.addProperty("sc_iir", it) }
        if (crossBidding) json.addProperty("cross", 1)
        liveOrder?.let { json.addProperty("lorder", it) }
        liveCpm?.let { json.addProperty("lcpm", it) }
        if (premium) json.addProperty("premium", 1)
        return json
    }

    @JvmStatic
    fun BiddingMode.adUnitTypeName(): CharSequence = key

    @JvmStatic
    fun AdInfo.toAdEntryJson(): JsonObject {
        val data = this

        // Each mode maps to a fixed label. Floor adds its index, so floorIndex 2 gives "floor_2",
        // and a null index gives "floor_null".
        val adType: String? = when (data.adUnitType) {
            BiddingMode.Default -> "base"
            BiddingMode.Floor -> "floor_${data.floorIndex}"
            BiddingMode.PostBidding -> "post"
            BiddingMode.PreBidding -> "pre"
            BiddingMode.Lite -> "lite"
        }
        val adJson = JsonObject()
        // The short key "n" is written only when the network is non-null.
        data.ad.network?.let {
            adJson.addProperty("n", it)
        }
        adJson.addProperty("cpm", (data.ad.revenue * 100_000).roundToInt())
        adType?.let {
            adJson.addProperty("type", it)
        }
        return adJson
    }
}
