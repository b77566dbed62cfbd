/*
 * DEFAULT carries false like OFF, so enabled and value cannot tell them apart.
 */
package pellevan.saykit.core

/** A smart-interstitial switch of an ads group; DEFAULT is what a group without one gets. */
enum class SmartSetting(@JvmField val enabled: Boolean) {
    ON(true),
    OFF(false),
    DEFAULT(false);

    val value: Boolean get() = enabled
}
