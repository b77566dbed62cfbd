package pellevan.saykit.core

/**
 * Collects the load results of the [AppHolder]'s [RewardedAdLoader] and hands each one
 * to a [FlowCollectorImpl] bound to the same [AppHolder].
 *
 * @param instance The parent [AppHolder] instance.
 */
class FlowCollectLambda(
    private val instance: AppHolder
) {

    /**
     * Collects the loader's flow until it completes or the coroutine is cancelled.
     */
    suspend fun run() {
        // Throws ClassCastException before anything is collected when loaderData is not a
        // RewardedAdLoader.
        val flow = (instance.dependencies.loaderData as RewardedAdLoader).adEvents

        flow.collect(FlowCollectorImpl(instance))
    }
}
