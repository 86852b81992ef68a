/*
 * Callback that mutes the detail view when the music stream volume is zero; it never unmutes, and
 * does nothing without an AudioManager.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.media.AudioManager

internal class VideoMutedCallback(private val context: Context, private val view: IxmeRioShortformDetailTypeView) : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        if(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            view.setVolumeMuted(true)
        }
    }
}
