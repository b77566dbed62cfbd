/*
 * A show action holding the chosen ads and the reasons they were selected and replaced.
 */
package pellevan.saykit.core

data class Show(
    val selectedAds: List<AdInfo>,
    val selectReason: AdShowOptions,
    val replaceReason: ReplaceReason,
) : ShowAction
