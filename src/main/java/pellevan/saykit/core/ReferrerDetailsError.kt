/*
 * ReferrerDetails variant holding a Throwable; data class equality compares that throwable.
 */
package pellevan.saykit.core

internal data class ReferrerDetailsError(val throwable: Throwable) : ReferrerDetails
