/*
 * Captures the generic type List<Long> so Gson can deserialize lists of longs.
 */
package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

internal class LongListTypeToken : TypeToken<List<Long>>()
