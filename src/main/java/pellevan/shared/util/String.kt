package pellevan.shared.util

/** The trimmed text, or null when there is none. Java reads it as StringKt.getTrimOrNullIfBlank. */
val String?.trimOrNullIfBlank: String?
    get() = this?.trim()?.takeIf { it.isNotEmpty() }

/** The same as the property, for callers that call it. */
fun String?.trimOrNullIfBlank(): String? = trimOrNullIfBlank

/** The same, called with the text as its argument. */
@JvmName("trimOrNullIfBlankOf")
fun trimOrNullIfBlank(value: String?): String? = value.trimOrNullIfBlank

/** The value as text, as URLs and logs write it; null stays null. */
val Any?.asString: String? get() = this?.toString()
