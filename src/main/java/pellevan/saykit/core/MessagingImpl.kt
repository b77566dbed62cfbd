/*
 * Requests the Firebase Messaging token asynchronously; when the task completes, exactly one of
 * the two callbacks runs, on the main thread.
 */
package pellevan.saykit.core

import com.google.firebase.messaging.FirebaseMessaging

/** The app's Firebase push token. */
class MessagingImpl {
    fun requestToken(onToken: (String?) -> Unit, onError: (Exception) -> Unit) {
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { onToken(it) }
            .addOnFailureListener { onError(it) }
    }
}
