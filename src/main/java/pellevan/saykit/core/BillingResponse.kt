package pellevan.saykit.core

/**
 * Wraps either a BillingError or a result; result is null for errors.
 */
data class BillingResponse(val value: Any?)  {
    /** A result that can carry both: the error stands, and the value is kept only without one. */
    constructor(value: Any?, error: BillingError?) : this(error ?: value)

    val error: BillingError? get() = value as? BillingError
    val result: Any?
        get() = when {
            value is BillingError -> null
            else -> value
        }

    fun getOrNull(): Any? = result
}
