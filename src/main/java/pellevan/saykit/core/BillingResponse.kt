package pellevan.saykit.core

/**
 * Wraps either a BillingError or a result; result is null for errors.
 */
internal data class BillingResponse(private val value: Any?)  {
    val error: BillingError? get() = value as? BillingError
    val result: Any?
        get() = when {
            value is BillingError -> null
            else -> value
        }
}
