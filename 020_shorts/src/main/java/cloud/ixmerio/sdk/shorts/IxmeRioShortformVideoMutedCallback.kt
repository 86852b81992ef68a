/*
 * Runs as the muted callback: if the music stream volume is 0, it marks the preview muted and
 * reports a VIDEO_MUTED event with the current shortform and media item index.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.media.AudioManager

class IxmeRioShortformVideoMutedCallback(
    private val context: Context,
    private val preview: IxmeRioShortformPreview
) : (Unit) -> Unit {
    override fun invoke(p1: Unit) {
        // A missing service, or one that is not an AudioManager, makes this null, and the callback
        // then does nothing.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        audioManager ?: return
        // Any other volume leaves isMuted unchanged and sends no event.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            preview.isMuted = true

            preview.handler?.onEvent(
                context,
                null,
                "VIDEO_MUTED",
                IxmeRioShortformMessageShortsInNative(
                    preview.currentShortform(),
                    preview.playerView.getCurrentMediaItemIndex()
                ).toMap()
            )
        }
    }
}
