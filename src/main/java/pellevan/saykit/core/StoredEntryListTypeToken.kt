/*
 * Captures List<StoredEntry> as a Gson type token for generic deserialization.
 */
package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

class StoredEntryListTypeToken : TypeToken<List<StoredEntry>>()
