/*
 * Being a fun interface, a lambda on the response text can implement it.
 */
package pellevan.saykit

/** Gets the live server's answer to one live request: its JSON text, or an empty text on error. */
fun interface SayKitRequestLiveServerCallback {
    fun invoke(response: String)
}
