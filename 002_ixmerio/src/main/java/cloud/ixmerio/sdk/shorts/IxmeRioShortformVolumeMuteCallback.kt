/*
 * Reads the music stream volume and marks the detail view muted when it is zero; it never unmutes.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.media.AudioManager

internal class IxmeRioShortformVolumeMuteCallback(
    private val context: Context,
    private val view: IxmeRioShortformDetailTypeView
) : (Unit) -> Unit {
    override fun invoke(p1: Unit) {
        // Without an AudioManager the callback does nothing.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        if (volume == 0) {
            view.setVolumeMuted(true)
        }
    }
}
