package pellevan.saykit.core

/**
 * The config's consent settings: whether they are published, when they last changed (s), and
 * whether Google's consent form asks instead of the SDK's own dialog.
 */
data class GdprSettings(val published: Boolean, val gdprTimestamp: Long, val googleConsentEnabled: Boolean)
