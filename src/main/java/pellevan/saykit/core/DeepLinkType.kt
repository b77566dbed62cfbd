/*
 * DeepLinkIntake picks Cold for the first intent and Warm for every later one.
 */
package pellevan.saykit.core

/** How a deep link came: the link the app was started with, a later one, or Adjust's deferred one. */
enum class DeepLinkType {
    Cold,
    Warm,
    Deferred,
}
