/*
 * Bridges player callbacks to an IxmeRioPlayerPreview: it sets the top dim at the first frame,
 * restarts after playback ends, shows or clears an error image as playing stops or starts, and
 * retries on errors. Coroutine steps run only when the context is a LifecycleOwner; otherwise they
 * are skipped.
 */
package cloud.ixmerio.sdk

import android.content.Context
import android.view.View

import androidx.core.view.isInvisible
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer

import kotlinx.coroutines.launch

class PlayerListener(
    private val preview: IxmeRioPlayerPreview,
    private val context: Context,
) : IxmeRioExoPlayer.Listener() {

    override fun onRenderedFirstFrame() {
        // Once the first frame is rendered, show the top dim only when the close button can be used.
        if (preview.canUseCloseButton) {
            preview.backgroundTopDim.visibility = View.VISIBLE
        } else {
            preview.backgroundTopDim.visibility = View.GONE
        }

        preview.onRenderedFirstFrameListener?.onRendered()
    }

    override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
        // Only STATE_ENDED schedules a restart, yet the preview's state listener hears every
        // state.
        if (state == IxmeRioExoPlayer.State.STATE_ENDED) {
            (context as? LifecycleOwner)?.lifecycleScope?.launch {
                preview.restartPlaybackAfterDelay()
            }
        }
        preview.onPlaybackStateChanged?.onState(state)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            preview.errorBitmapJob?.cancel()
            preview.errorImageView.isInvisible = true
        } else {
            if ( preview.isPostCampaignImageVisible && preview.previewStreamUrl.isNullOrEmpty()) return // post campaign image인 경우 라이브가 없던중이니, 아래 에러 이미지 띄우는 로직 작동하지않게하기
            preview.errorBitmapJob?.cancel()
            // The previous job is cancelled first, so at most one error-image job is pending;
            // storing it lets onIsPlayingChanged(true) cancel it.
            preview.errorBitmapJob = (context as? LifecycleOwner)?.lifecycleScope?.launch { preview.showPlayerFrameAsErrorImage() }
        }
    }

    override fun onPlayerError(error: IxmeRioExoPlayer.PlayerException) {
        preview.retry()
    }
}
