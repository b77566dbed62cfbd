/*
 * Lists the start steps, from None to Done, in reporting order.
 */
package pellevan.saykit

/**
 * The steps of the start, in the order the game is told of them.
 */
enum class SayKitInitState {
    None,
    Platform,
    RemoteConfig,
    Consent,
    Idfa,
    Gdpr,
    Done,
}
