package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

/** Keeps List<String> for Gson, which erasure would otherwise drop. */
class InterstitialConfidenceNetworksTypeToken : TypeToken<List<String>>()
