// Stand-in for the maker's shared library (pellevan.shared): its text and number helpers, in the
// shapes the SDK calls them in.
package pellevan.shared.util

/** The trimmed text, or null when there is none. Java reads it as StringKt.getTrimOrNullIfBlank. */
val String?.trimOrNullIfBlank: String?
    get() = this?.trim()?.takeIf { it.isNotEmpty() }

/** The text, or an empty one for null. */
val String?.orEmpty: String
    get() = this ?: ""

/** The same as the property, for callers that call it. */
fun String?.trimOrNullIfBlank(): String? = trimOrNullIfBlank

/** The same, called with the text as its argument. */
@JvmName("trimOrNullIfBlankOf")
fun trimOrNullIfBlank(value: String?): String? = value.trimOrNullIfBlank

/** The number as the ad networks read it: plain digits, never in exponent form. */
val Float.asString: String
    get() = java.math.BigDecimal(toString()).toPlainString()

// The other numbers and texts as query values.
val Int.asString: String get() = toString()
val Long.asString: String get() = toString()
val Double.asString: String get() = java.math.BigDecimal(toString()).toPlainString()
val String.asString: String get() = this

/** The empty text, as a shared constant. */
const val emptyString: String = ""

/** The value as text, as URLs and logs write it; null stays null. */
val Any?.asString: String? get() = this?.toString()
