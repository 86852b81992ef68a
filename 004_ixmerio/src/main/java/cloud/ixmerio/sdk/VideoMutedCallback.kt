/*
 * Mutes the preview when the device's music stream volume is at zero, and logs a video_muted
 * action event.
 */
package cloud.ixmerio.sdk

import android.content.Context
import android.media.AudioManager

private class VideoMutedCallback(
    private val context: Context,
    private val ixmeRioPreview: IxmeRioPreview,
) : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)
            ?.let {
                // Only STREAM_MUSIC is read; other streams do not affect the result.
                val currentVolume = it.getStreamVolume(AudioManager.STREAM_MUSIC)
                // Any nonzero volume does nothing; unmuting is not handled here.
                if (currentVolume == 0) {
                    ixmeRioPreview.setMuted(true)
                    IxmeRio.sendEvent(
                        context,
                        name = "video_muted",
                        feature = IxmeRioLog.Feature.ACTION,
                    )
                }
            }
    }
}
