/*
 * Supplies the SDK's coroutine contexts, each created lazily on first use: a single daemon thread
 * shared by logic and billing work, the immediate main dispatcher, the shared IO pool, and an IO
 * view capped at five parallel tasks. The plain getters unwrap the lazies. The limited IO context
 * is built on top of ioDispatcher.
 */
package pellevan.saykit.core

import java.util.concurrent.Executors

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

class CoroutineDispatchers : DispatcherProvider {

    /**
     * Backed by one thread, so logic coroutines never run in parallel with each other.
     */
    val logicDispatcher: Lazy<CoroutineContext> = lazy { createLogicContext(this) }

    val mainDispatcher: Lazy<MainCoroutineDispatcher> = lazy { createMainDispatcher() }

    val ioDispatcher: Lazy<CoroutineDispatcher> = lazy { createIoDispatcher() }

    val limitedIoDispatcher: Lazy<CoroutineContext> = lazy { createLimitedIoContext(this) }

    // The contexts themselves, as most parts read them.
    val logic: CoroutineContext get() = logicDispatcher.value
    val main: CoroutineContext get() = mainDispatcher.value
    val io: CoroutineContext get() = ioDispatcher.value
    // Billing's own work runs on the logic thread.
    val billing: CoroutineContext get() = logic

    /**
     * Threads come from createThread, so the executor's thread is a daemon named SayKitLogic and
     * does not keep the JVM alive.
     */
    fun createLogicDispatcher(): ExecutorCoroutineDispatcher =
        Executors.newSingleThreadScheduledExecutor { createThread(this, it) }.asCoroutineDispatcher()

    companion object {

        fun createLogicContext(params: CoroutineDispatchers): CoroutineContext =
            params.createLogicDispatcher()

        // immediate runs the code at once when the caller is already on the main thread, instead
        // of posting it again.
        fun createMainDispatcher(): MainCoroutineDispatcher =
            Dispatchers.Main.immediate

        fun createIoDispatcher(): CoroutineDispatcher =
            Dispatchers.IO

        fun createThread(params: CoroutineDispatchers, runnable: Runnable): Thread {
            val thread = Thread(runnable, "SayKitLogic")
            thread.setDaemon(true)
            return thread
        }

        fun createLimitedIoContext(params: CoroutineDispatchers): CoroutineContext {
            // At most five coroutines from this context run at the same time, and they share the
            // IO pool's threads.
            return params.ioDispatcher.value.limitedParallelism(5)
        }
    }
}
