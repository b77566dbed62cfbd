/*
 * Captures List<String> as a Gson TypeToken for reading string arrays.
 */
package pellevan.saykit.a

import com.google.gson.reflect.TypeToken

class StringListTypeToken : TypeToken<List<String>>()
