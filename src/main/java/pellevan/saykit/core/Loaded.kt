/*
 * Load result that holds the ad instance which finished loading.
 */
package pellevan.saykit.core

internal data class Loaded(val ad: AdInstance) : LoadResult
