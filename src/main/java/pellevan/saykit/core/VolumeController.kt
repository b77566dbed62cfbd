/*
 * Owns the audio manager and a volume flow that other code emits into and collects from.
 */
package pellevan.saykit.core

import android.content.Context
import android.media.AudioManager
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/** The music volume, as VolumeReceiver hears it change; the latest value is kept for new readers. */
class VolumeController(context: Context) {
    val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Because there is one replay slot and the oldest value is dropped on overflow, an emit never
     * suspends and only the newest level is kept.
     */
    val volumeFlow = MutableSharedFlow<Int>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
}
