/*
 * Captures the generic type List<AdsPlace> so Gson can deserialize such lists.
 */
package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

internal class AdsPlaceListTypeToken : TypeToken<List<AdsPlace>>()
