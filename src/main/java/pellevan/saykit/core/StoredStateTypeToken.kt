/*
 * Captures StoredState as a Gson TypeToken for use in deserialization.
 */
package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

class StoredStateTypeToken : TypeToken<StoredState>()
