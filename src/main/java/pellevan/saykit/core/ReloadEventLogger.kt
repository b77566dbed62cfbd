/*
 * Turns interstitial filter events into info log lines, taking the logger from the loader on every
 * call.
 */
package pellevan.saykit.core

internal class ReloadEventLogger(private val loader: InterstitialAdLoader) {
    /**
     * Logs each filter event at info level under the loader's tag.
     */
    operator fun invoke(event: FilterEvent) { loader.dependencies.getLogger().info("[${loader.tag}][event] $event") }
}
