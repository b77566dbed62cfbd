/*
 * Holds suspension state for initIfNeeded: invoke stores the resumed result, sets the sign bit of
 * label, then calls initIfNeeded again with null arguments.
 */
package pellevan.saykit.core

internal class ListFetchContinuation(private val repository: AdBannerLoadController)  {

    var key: String? = null
    var name: String? = null
    var result: Any? = null
    var controller: AdBannerLoadController? = null
    var label: Int = 0

    suspend operator fun invoke(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return repository.initIfNeeded(null, null)
    }
}
