/*
 * Pairs a product id with its ConfirmType; equality compares both fields.
 */
package pellevan.saykit.feature.purchase.data.db.model

import pellevan.saykit.core.ConfirmType

data class DbProductInfo(
    val id: String,
    val type: ConfirmType,
)
