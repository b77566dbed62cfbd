package pellevan.saykit

import android.content.Context
import pellevan.saykit.core.DiComponent

/**
 * The game's entry to the SDK. [init] makes the container, which creates every part, and starts
 * it; the other members reach the parts through it.
 */
object SayKit {
    @Volatile
    internal var component: DiComponent? = null
        private set

    /** The config the game gave at init. */
    var localConfig: SayKitConfig = SayKitConfig()
        private set

    internal var initStateCallback: SayKitInitStateChangedCallback? = null

    /** Starts the SDK once; a later call is ignored. */
    @JvmStatic
    @JvmOverloads
    fun init(
        context: Context,
        appKey: String,
        config: SayKitConfig = SayKitConfig(),
        callback: SayKitInitStateChangedCallback? = null,
    ) {
        synchronized(this) {
            if (component != null) return
            localConfig = config
            initStateCallback = callback
            component = DiComponent(context, appKey).also { it.start() }
        }
    }
}
