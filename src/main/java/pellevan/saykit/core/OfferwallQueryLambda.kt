/*
 * Sends the query to the offerwall activity's view model, trimmed, or as null when blank or
 * missing.
 */
package pellevan.saykit.core

import pellevan.saykit.feature.offerwall.OfferwallActivity
import pellevan.shared.util.trimOrNullIfBlank

internal class OfferwallQueryLambda(
    private val activity: OfferwallActivity,
    private val query: String?
) {
    suspend operator fun invoke() {
        activity.viewModel.submitQuery(query.trimOrNullIfBlank)
    }
}
