/*
 * Forwards the music-stream volume to the controller's flow on each volume-changed broadcast and
 * ignores other intents.
 */
package pellevan.saykit.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager

class VolumeReceiver(
    private val controller: VolumeController
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "android.media.VOLUME_CHANGED_ACTION") {
            // If tryEmit returns false, this reading is lost.
            controller.volumeFlow.tryEmit(
                controller.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            )
        }
    }
}
