package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

/** Keeps List<PopupConfig> for Gson, which erasure would otherwise drop. */
class AdsGroupListWriteTypeToken : TypeToken<List<PopupConfig>>()
