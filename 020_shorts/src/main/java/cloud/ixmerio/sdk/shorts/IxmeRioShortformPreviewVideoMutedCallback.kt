/*
 * When the device's music stream volume is zero, this callback marks the preview muted and sends
 * its handler a VIDEO_MUTED event with the current shortform and media item index.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.media.AudioManager

internal class IxmeRioShortformPreviewVideoMutedCallback(
    private val context: Context,
    private val preview: IxmeRioShortformPreview,
) : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val currentVolume = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)

        // A missing AudioManager leaves the volume null, which never equals 0, so nothing is muted
        // or reported.
        if (currentVolume == 0) {
            preview.isMuted = true
            preview.handler?.onEvent(
                context,
                null,
                IxmeRioShortformPlayerEventCommand.VIDEO_MUTED.name,
                IxmeRioShortformMessageShortsInNative(
                    preview.currentShortform(),
                    preview.playerView.getCurrentMediaItemIndex()
                ).toMap()
            )
        }
    }

}
