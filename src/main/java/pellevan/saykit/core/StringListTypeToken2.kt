/*
 * Captures the generic type List<String> for Gson, which erasure would otherwise hide.
 */
package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

class StringListTypeToken2 : TypeToken<List<String>>()
