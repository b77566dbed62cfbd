/*
 * Coroutine helpers for the ad code: waiting on a StateFlow until it holds a value, launching work
 * on ServiceLocator.appScope so that no exception escapes, and emitting or sending events so that
 * a failing collector or a full channel does not break the caller. Every await variant delegates
 * to awaitNotNull, and every run variant to the one-argument runSafely.
 */
package pellevan.saykit.core

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Suspends until the flow holds a value, and gives it. */
suspend fun <T : Any> StateFlow<T?>.awaitNotNull(): T = filterNotNull().first()

/**
 * Like await below, it suspends until the first non-null value, returning at once if the flow
 * already holds one.
 */
suspend fun <T : Any> StateFlow<T?>.awaitValue(): T = awaitNotNull()

suspend fun <T : Any> StateFlow<T?>.await(): T = awaitNotNull()

/**
 * JvmName gives these top-level forms their own JVM names; without it they would clash with the
 * extensions, which compile to the same static signature.
 */
@JvmName("awaitNotNullOf")
suspend fun <T : Any> awaitNotNull(flow: StateFlow<T?>): T = flow.awaitNotNull()

@JvmName("awaitValueOf")
suspend fun <T : Any> awaitValue(flow: StateFlow<T?>): T = flow.awaitNotNull()

/** Runs [block] on the SDK's scope; a failure is logged, tracked and reported, never thrown. */
fun runSafely(block: suspend CoroutineScope.() -> Unit) {
    ServiceLocator.appScope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that cancelling the scope still stops the job; caught as
            // a Throwable, a normal cancel would be reported as a crash.
            throw e
        } catch (e: Throwable) {
            // The three reports run in turn; if one of them throws, the later ones are skipped and
            // that exception reaches the scope.
            ServiceLocator.logger.log("[Ads][runSafely]", e)
            ServiceLocator.analytics.track("sk_exception", extra = "[Ads][runSafely]", extra2 = e.message)
            ServiceLocator.crashReporter.recordException(e)
        }
    }
}

// The other shapes the loaders start their background work in.
fun runSafely(@Suppress("UNUSED_PARAMETER") context: Any?, block: suspend CoroutineScope.() -> Unit, @Suppress("UNUSED_PARAMETER") defaults: Int) =
    runSafely(block)

/**
 * As in the overload above, the context is ignored, and the work always runs on the app scope.
 */
fun runInContext(@Suppress("UNUSED_PARAMETER") context: Any? = null, block: suspend CoroutineScope.() -> Unit) = runSafely(block)

fun runInContext(block: suspend CoroutineScope.() -> Unit) = runSafely(block)

fun runSupervised(block: suspend CoroutineScope.() -> Unit) = runSafely(block)

/** Emits to the flow's collectors; a failing collector is logged, not thrown. */
suspend fun <T> MutableSharedFlow<T>.emitSafely(value: T) {
    try {
        emit(value)
    } catch (e: CancellationException) {
        // Rethrown for the same reason as in runSafely; other failures are only logged, not
        // tracked or reported.
        throw e
    } catch (e: Throwable) {
        ServiceLocator.logger.log("[Ads][emit]", e)
    }
}

object AdEventBus {
    suspend fun <T> send(flow: MutableSharedFlow<T>, value: T) = flow.emitSafely(value)

    /** Sends without waiting, for listeners called by MAX; a full or closed channel drops it. */
    @JvmStatic
    fun trySend(channel: SendChannel<Any?>, value: Any?) {
        // trySend never suspends, so it may be called from plain listener callbacks; its
        // ChannelResult is not read.
        channel.trySend(value)
    }
}
