package pellevan.saykit.core

/** A locale reduced to lowercase parts, so equal locales give equal keys. */
data class LocaleKey(val language: String, val script: String?, val region: String?)
