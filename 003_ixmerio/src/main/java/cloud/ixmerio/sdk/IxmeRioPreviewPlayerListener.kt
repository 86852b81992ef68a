/*
 * Reacts to player callbacks for one preview. On the first rendered frame it shows the top dim
 * only when the close button may be used. When playback ends it runs the ended-state handling, and
 * on any player error it retries.
 */
package cloud.ixmerio.sdk

import android.content.Context
import android.view.View

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer

import kotlinx.coroutines.launch

private class IxmeRioPreviewPlayerListener(
    private val preview: IxmeRioPreview,
    private val context: Context
) : IxmeRioExoPlayer.Listener() {

    override fun onRenderedFirstFrame() {
        if (preview.canUseCloseButton) {
            preview.backgroundTopDim.visibility = View.VISIBLE
        } else {
            preview.backgroundTopDim.visibility = View.GONE
        }
    }

    override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
        // If the context is not a LifecycleOwner, the ended state is silently ignored. Otherwise
        // the coroutine is tied to that owner's lifecycle and is cancelled when it is destroyed.
        if (state == IxmeRioExoPlayer.State.STATE_ENDED) {
            (context as? LifecycleOwner)?.lifecycleScope?.launch {
                IxmeRioPreviewPlaybackStateChanged(
                    preview
                )
            }
        }
    }

    override fun onPlayerError(error: IxmeRioExoPlayer.PlayerException) {
        preview.retry()
    }
}
