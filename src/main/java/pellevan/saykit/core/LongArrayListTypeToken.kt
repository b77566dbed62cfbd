package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

/** Keeps ArrayList<Long> for Gson, which erasure would otherwise drop. */
class LongArrayListTypeToken : TypeToken<ArrayList<Long>>()
