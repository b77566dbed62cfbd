/*
 * Keeps the answer in two preference entries, which save always writes together.
 */
package pellevan.saykit.core

import android.content.SharedPreferences

/** The player's GDPR answer: whether there is one, when it was given (s) and what it was. */
class ConsentStoreImpl(private val preferences: SharedPreferences) : ConsentStore {
    /**
     * The presence of the key, not its value, marks an answer, so a saved refusal still counts as
     * answered.
     */
    val answered: Boolean get() = preferences.contains(CONSENT)
    /**
     * 0 when no answer has been saved.
     */
    val answerTimestamp: Long get() = preferences.getLong(TIMESTAMP, 0)
    val consent: Boolean get() = preferences.getBoolean(CONSENT, false)

    /**
     * Both keys go in one edit, which apply() writes to disk asynchronously.
     */
    fun save(consent: Boolean, timestamp: Long) =
        preferences.edit().putBoolean(CONSENT, consent).putLong(TIMESTAMP, timestamp).apply()

    private companion object {
        const val CONSENT = "SAYKIT_GDPR_CONSENT"
        const val TIMESTAMP = "SAYKIT_GDPR_ANSWER_TIMESTAMP"
    }
}
