package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

/** Keeps the Map<String, String> of a link's parameters for Gson. */
internal class DeepLinkMapTypeToken : TypeToken<Map<String, String>>()
