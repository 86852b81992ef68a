/*
 * Reacts to player events for an IxmeRioPreview. It restarts playback after the end is reached and
 * passes first-frame and state callbacks to the preview's optional listeners. While playback is
 * stopped it shows a snapshot of the last frame in the error image, and it asks the preview to
 * retry on player errors. The delayed steps run in the context's lifecycle scope, so they are
 * skipped when the context is not a LifecycleOwner.
 */
package cloud.ixmerio.sdk

import android.content.Context
import android.view.TextureView
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PreviewPlayerListener(
    private val preview: IxmeRioPreview,
    private val context: Context,
) :
    IxmeRioExoPlayer.Listener() {

    override fun onRenderedFirstFrame() {
        preview.onRenderedFirstFrameListener?.onRendered()
    }

    override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
        if (state == IxmeRioExoPlayer.State.STATE_ENDED) {
            // Loop the preview from the start shortly after it ends
            (context as? LifecycleOwner)
                ?.lifecycleScope
                ?.launch {
                    // The restart is launched and not awaited, so the state listener below hears
                    // STATE_ENDED before the seek back to zero.
                    delay(300)
                    preview.playerView.seekTo(0)
                    preview.playerView.playVideo()
                }
        }
        preview.onPlaybackStateChanged?.onState(state)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            preview.errorBitmapJob?.cancel()
            preview.errorImageView.visibility = View.INVISIBLE
        } else {
            val liveStreamUrl = preview.previewStreamUrl
            // No snapshot is taken while the post-campaign image is visible and no preview stream
            // URL is set.
            if (preview.isPostCampaignImageVisible && liveStreamUrl.isNullOrEmpty()) return
            // Cancelling the earlier job keeps at most one snapshot pending; playback resuming
            // cancels it as well.
            preview.errorBitmapJob?.cancel()
            // Show the last rendered frame while playback is stopped
            preview.errorBitmapJob = (context as? LifecycleOwner)
                ?.lifecycleScope
                ?.launch {
                    val surfaceView = preview.playerView.videoSurfaceView as? TextureView
                    surfaceView ?: return@launch
                    // TextureView.bitmap is read only from an attached, sized and visible surface;
                    // otherwise the error image is left unchanged.
                    val must = surfaceView.isAttachedToWindow && surfaceView.width > 0 &&
                            surfaceView.height > 0 && surfaceView.visibility == View.VISIBLE
                    val bitmap = if (must) surfaceView.bitmap else null
                    if (bitmap != null) {
                        preview.errorImageView.setImageBitmap(bitmap)
                        preview.errorImageView.visibility = View.VISIBLE
                    }
                }
        }
    }

    override fun onPlayerError(error: IxmeRioExoPlayer.PlayerException) {
        preview.retry()
    }
}
