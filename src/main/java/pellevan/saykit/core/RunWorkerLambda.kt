/*
 * Invoking this object makes the given Initializer load remote localizations.
 */
package pellevan.saykit.core

internal class RunWorkerLambda(private val worker: Initializer) {

    suspend operator fun invoke() {
        worker.loadRemoteLocalizations()
    }
}
