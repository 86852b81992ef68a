package cloud.ixmerio.sdk

import android.content.Context
import android.media.AudioManager

/**
 * Internal, not exposed as public API.
 *
 * Marks the preview as muted and reports it when the media stream volume is 0.
 */
internal class VideoMutedCallback(
    private val context: Context,
    private val preview: IxmeRioPlayerPreview
): (Unit) -> Unit {

    override fun invoke(unit: Unit) {
        // Without an AudioManager, nothing is checked or reported.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return

        val musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

        // Only a zero media volume mutes and reports; otherwise the preview's mute state is left
        // unchanged.
        if(musicVolume == 0) {
            preview.setMuted(true)
            IxmeRioBasePlayer.sendEvent(context, "video_muted", IxmeRioLog.Feature.ACTION)
        }
    }
}
