/*
 * Bridges playback events from one item's player to its view holder and web view. Readiness sets
 * up the web view component. Play and pause toggle the video's visibility, the fade-in and the
 * periodic position reporter, and tell the web view. End of playback sends the final time and an
 * end notice, and player errors go to the adapter's listener.
 */
package cloud.ixmerio.sdk.shorts

import android.net.Uri
import android.view.View
import android.view.animation.AnimationUtils
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import kotlinx.coroutines.launch
import org.json.JSONObject

class ExoPlayerListener(
    private val holder: IxmeRioShortformAdapter.BaseViewHolder,
    private val adapter: IxmeRioShortformAdapter,
    private val itemView: View
) : IxmeRioExoPlayer.Listener {
    override fun onMetadata(metadata: JSONObject?) {
    }

    override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
        when (state) {
            IxmeRioExoPlayer.State.STATE_READY -> {
                // Return early when the holder's position lies beyond the adapter's items or no
                // item exists there, so the web view is only set up for a bound item.
                if (holder.layoutPosition >= adapter.itemCount && holder.layoutPosition != RecyclerView.NO_POSITION) return
                holder.getItem(holder.layoutPosition) ?: return

                holder.initWebViewComponent()
            }

            IxmeRioExoPlayer.State.STATE_ENDED -> {
                val data = holder.getItem(holder.layoutPosition) ?: return
                // Report the full duration as the last time, converted from milliseconds to
                // seconds (e.g. 15000 → 15.0); the video URL comes from the card at the current
                // media item index, or is null if there is no such card.
                holder.webView?.onVideoTimeUpdated( IxmeRioShortformMessageOnVideoTimeUpdated(
                    srn = data.srn,
                    videoUrl = data.cards?.getOrNull(holder.video.currentMediaItemIndex)?.videoUrl,
                    currentTime = (holder.video.duration.toDouble() / 1000),
                ))
                (adapter.listener.owner).lifecycleScope.launch {
                    notifyVideoEnded(holder, data)
                }
            }

            else -> {

            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (holder.layoutPosition >= adapter.itemCount && holder.layoutPosition != RecyclerView.NO_POSITION) return
        val data = holder.getItem(holder.layoutPosition) ?: return

        if (isPlaying) {
            // Fade in only outside the FULL view type and only while the video is still hidden, so
            // repeated play events don't restart the animation.
            if (adapter.listener.type != IxmeRioShortform.ViewType.FULL && holder.video.visibility != View.VISIBLE) {
                holder.video.startAnimation(
                    AnimationUtils.loadAnimation(
                        itemView.context,
                        R.anim.ixmerio_short_form_fade_in
                    )
                )
            }
            holder.video.visibility = View.VISIBLE
            holder.startCheckedVideoDuration()
        } else {
            // On pause, stop any running fade and the position reporter; the web view learns of
            // both states below, with isPaused as the inverse of isPlaying.
            holder.video.clearAnimation()
            holder.cancelCheckedVideoDuration()

        }
        holder.webView?.onVideoPaused(IxmeRioShortformMessageOnVideoPaused(
            srn = data.srn,
            videoUrl = data.cards?.getOrNull(holder.video.currentMediaItemIndex)?.videoUrl,
            isPaused = !isPlaying
        ))
    }

    override fun onVideoSizeChanged(width: Int, height: Int) {
    }

    override fun onSurfaceSizeChanged(width: Int, height: Int) {
    }

    override fun onRenderedFirstFrame() {
    }

    override fun onMediaItemTransition(uri: Uri?) {

    }

    override fun onPlayWhenReadyChanged(
        playWhenReady: Boolean,
        reason: IxmeRioExoPlayer.PlayWhenReadyChangeReason
    ) {
    }


    override fun onPlayerError(error: IxmeRioExoPlayer.PlayerException) {
        // Errors are passed unchanged to the adapter's listener.
        adapter.listener.videoErrorListener(error)
    }

}
