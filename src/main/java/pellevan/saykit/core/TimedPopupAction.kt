/*
 * Starts a periodic timer for a rewarded popup, sharing one fresh false flag with every tick.
 */
package pellevan.saykit.core

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

class TimedPopupAction(val loader: RewardedAdLoader, val adInfo: AdInfo) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val showPopupTriggered = Ref.BooleanRef()
        PeriodicTimer.runPeriodically(10.0, 2.0, TimedPopupTick(loader, adInfo, showPopupTriggered, null))
    }
}
