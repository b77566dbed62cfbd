package pellevan.saykit.core

// Purchases are always from the Google store and carry no attempt id.
internal data class BillingPurchase(
    val store: Store = Store.Google,
    val productId: String,
    val transactionId: String? = null,
    val attemptId: String? = null,
    val originalJson: String? = null,
    val signature: String? = null,
)
