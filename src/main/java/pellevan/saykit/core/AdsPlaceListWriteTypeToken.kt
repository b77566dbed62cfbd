package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

/** Keeps List<AdsPlace> for Gson, which erasure would otherwise drop. */
class AdsPlaceListWriteTypeToken : TypeToken<List<AdsPlace>>()
