/*
 * Builds the SDK's shared Gson once and uses it to deep-copy objects.
 */
package pellevan.saykit.core

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * The SDK's one Gson, with the adapters the remote config's types are read and written with.
 */
object SdkGson {
    @JvmField
    val gson: Lazy<Gson> = lazy {
        // Hierarchy adapters also cover subclasses of PopupType and AdStatus.
        GsonBuilder()
            .registerTypeAdapter(SmartSetting::class.java, SmartSettingAdapter())
            .registerTypeAdapter(SkipTimer::class.java, SkipTimer.Adapter)
            .registerTypeHierarchyAdapter(PopupType::class.java, PopupType.Adapter)
            .registerTypeHierarchyAdapter(AdStatus::class.java, AdStatus.Adapter)
            .create()
    }

    /** A deep copy, made by writing the value out and reading it back. */
    fun <T : Any> copy(value: T): T = gson.value.let { it.fromJson(it.toJsonTree(value), value.javaClass) }
}
