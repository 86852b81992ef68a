/*
 * Reacts to player callbacks for a preview. On the first rendered frame it shows or hides the top
 * dim to match close-button availability and then notifies the preview's listener. It releases the
 * preview when playback ends and retries on any player error.
 */
package cloud.ixmerio.sdk

import android.content.Context
import android.view.View

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer

import kotlinx.coroutines.launch

internal class IxmeRioPreviewPlayerListener(
    private val preview: IxmeRioPreview,
    private val context: Context
) : IxmeRioExoPlayer.Listener() {
    override fun onRenderedFirstFrame() {
        preview.let {
            if (it.canUseCloseButton) {
                it.backgroundTopDim.visibility = View.VISIBLE

            } else {
                it.backgroundTopDim.visibility = View.GONE
            }
            it.onRenderedFirstFrameListener?.onRendered()
        }
    }

    override fun onPlaybackStateChanged(playbackState: IxmeRioExoPlayer.State) {
        if (playbackState == IxmeRioExoPlayer.State.STATE_ENDED) {
            (context as? LifecycleOwner)?.let {
                it.lifecycleScope.launch {
                    preview.onPlaybackEnded()
                }
            }
        }
    }

    override fun onPlayerError(exception: IxmeRioExoPlayer.PlayerException) {
        preview.retry()
    }
}

/**
 * A preview whose stream has ended is released, as when it is closed.
 */
private fun IxmeRioPreview.onPlaybackEnded() {
    release()
}
