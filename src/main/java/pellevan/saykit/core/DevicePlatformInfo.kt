/*
 * Returns the language string it was built with and never reads the device again.
 */
package pellevan.saykit.core

/** The device's platform, as read at start. */
class DevicePlatformInfo(private val deviceLanguage: String) : PlatformInfo {
    override fun getLanguage(): String = deviceLanguage
}
