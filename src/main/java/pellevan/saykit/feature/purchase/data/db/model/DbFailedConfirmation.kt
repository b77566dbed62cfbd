/*
 * Pairs a purchase token with the ConfirmType of its product as one value.
 */
package pellevan.saykit.feature.purchase.data.db.model

import pellevan.saykit.core.ConfirmType

data class DbFailedConfirmation(
    val purchaseToken: String,
    val productType: ConfirmType,
)
