/*
 * Wraps one loaded banner: it holds the request, event and state flows, type and view, and it
 * carries floor and extra-load details that callers set after creation. destroy() logs through the
 * loader's dependencies, cancels the coroutine job and then destroys the view. toString()
 * serializes the request with AdJsonMapper.
 */
package pellevan.saykit.core

import com.applovin.mediation.ads.MaxAdView
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow

internal class AdBannerImpl(
    override val request: AdData,
    override val eventFlow: Flow<AdBannerEvent>,
    override val stateFlow: Flow<AdBannerState>,
    override val type: AdBannerType,
    override val view: MaxAdView,
    private val logger: AdBannerWebLoader,
    private val job: Job
) : AdBanner {

    /**
     * These three start as null and change only together through setFloorInfo, which may set any
     * of them back to null.
     */
    override var floor: Float? = null
    override var floorIndex: Int? = null
    override var floorCoefficient: Float? = null
    override var isExtraLoad = false
        private set

    override fun setFloorInfo(floor: Float?, floorIndex: Int?, floorCoefficient: Float?) {
        this.floor = floor
        this.floorIndex = floorIndex
        this.floorCoefficient = floorCoefficient
    }

    override fun setExtraLoad(extraLoad: Boolean) {
        isExtraLoad = extraLoad
    }

    /**
     * Logs first, then cancels the job, then destroys the view; the order is kept in one place.
     */
    override fun destroy() {
        logger.dependencies.logger().log("[AdBannerWebLoader][destroy]")
        job.cancel()
        view.destroy()
    }

    override fun toString(): String = "AdBanner(ad=${AdJsonMapper.toJson(request)}, type=$type, floor=$floor, floorIndex=$floorIndex, floorCoefficient=$floorCoefficient, isExtraLoad=$isExtraLoad)"
}
