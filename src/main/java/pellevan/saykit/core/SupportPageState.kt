/*
 * The view model starts at Progress; the web view client sets all three values.
 */
package pellevan.saykit.core

/** What the support page shows: the progress while the page loads, the error, or the page. */
enum class SupportPageState {
    Progress,
    Error,
    Ready,
}
