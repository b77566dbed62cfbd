package pellevan.saykit.core

internal class ReloadEventLogger(private val tracker: InterstitialAdLoader) {
    /**
     * Logs each filter event at info level under the tracker's tag.
     */
    operator fun invoke(event: FilterEvent) { tracker.dependencies.getLogger().info("[${tracker.tag}][event] $event") }
}
