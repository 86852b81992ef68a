/*
 * Reacts to one view holder's player events and keeps its views and web view in step with
 * playback. When the player is ready, it applies the adapter's pending start position, reports the
 * item to the listener, and replays the playable-position check. When playback ends, it loops the
 * video by hand. On play and pause, it shows the player, starts or stops the duration check, and
 * sends the paused state to the web view. On an error, it prepares the same URLs again.
 */
package cloud.ixmerio.sdk.shorts

import android.view.View
import android.view.animation.AnimationUtils

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PlayerStateListener(
    private val holder: IxmeRioShortformAdapter.BasePlayerViewHolder,
    private val adapter: IxmeRioShortformAdapter,
    private val itemView: View
): IxmeRioExoPlayer.Listener() {
    override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
        val playerView = holder.playerView?: return
        // Every state change cancels the pending stall check and hides the bar, so it only shows
        // while a stall persists.
        holder.progressBarJob?.cancel()
        holder.progressBar?.visibility = View.GONE
        if (state == IxmeRioExoPlayer.State.STATE_READY) {
            // A stale position past the end returns early. NO_POSITION (-1) is never at or past
            // the count, so it falls through to getItem.
            if (holder.adapterPosition >= adapter.itemCount && holder.adapterPosition != RecyclerView.NO_POSITION) {
                return
            }
            val item = holder.getItem(holder.adapterPosition) ?: return
            holder.initWebViewComponent()
            // The start position is a one-shot resume point: reset to 0 after seeking so later
            // READY states don't seek back again.
            if (adapter.startPositionMs != 0L) {
                playerView.seekTo(adapter.startPositionMs)
                adapter.startPositionMs = 0
            }
            adapter.listener.videoInitializedListener.invoke(item)
            // Feeds the current LiveData value to the observer by hand, as if it had just changed,
            // now that the player is ready.
            holder.playablePositionObserver.onChanged(adapter.listener.playablePositionLiveData.value)
        } else if (state == IxmeRioExoPlayer.State.STATE_ENDED) {
            var item = holder.getItem(holder.adapterPosition) ?: return
            val cardList = item.cards?.mapNotNull { it.toNormal() }?.toMutableList()
            // Reports the end time in seconds, for example a duration of 15000 ms becomes 15.0.
            holder.webView?.onVideoTimeUpdated(
                IxmeRioShortformMessageOnVideoTimeUpdated(
                    srn = item.srn,
                    videoUrl = cardList?.getOrNull(playerView.getCurrentMediaItemIndex())?.videoUrl,
                    currentTime = playerView.getDuration().toDouble() / 1000
                )
            )
            // Runs in the owner's lifecycleScope, so a pending loop is dropped if the owner is
            // destroyed.
            adapter.listener.owner.lifecycleScope.launch {
                delay(300)
                holder.webView?.onVideoLooped(
                    IxmeRioShortformMessageOnVideoLooped(
                        srn = item.srn,
                        videoUrl = cardList?.getOrNull(playerView.getCurrentMediaItemIndex())?.videoUrl,
                    )
                )
                // Goes back to media item 0 at position 0, then resumes and reports time 0.0.
                playerView.seekTo(0, 0)
                playerView.playVideo()
                holder.webView?.onVideoTimeUpdated(
                    IxmeRioShortformMessageOnVideoTimeUpdated(
                        srn = item.srn,
                        videoUrl = cardList?.getOrNull(playerView.getCurrentMediaItemIndex())?.videoUrl,
                        currentTime = 0.0
                    )
                )
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        val playerView = holder.playerView?: return
        if (holder.adapterPosition >= adapter.itemCount && holder.adapterPosition != RecyclerView.NO_POSITION) {
            return
        }
        var item = holder.getItem(holder.adapterPosition) ?: return
        val cardList = item.cards?.mapNotNull { it.toNormal() }?.toMutableList()
        if (isPlaying) {
            // The fade-in runs only if the player was hidden. It takes 1000 ms outside DETAIL_TYPE
            // and 200 ms with FadeInListener inside it. An already visible player just hides the
            // poster.
            if (adapter.listener.type != IxmeRioShortform.ViewType.DETAIL_TYPE && playerView.visibility != View.VISIBLE) {
                val animation = AnimationUtils.loadAnimation(itemView.context, R.anim.ixmerio_short_form_fade_in).apply {
                    duration = 1000
                    startOffset = 200
                }
                playerView.startAnimation(animation)
            } else if (adapter.listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE && playerView.visibility != View.VISIBLE) {
                val animation = AnimationUtils.loadAnimation(itemView.context, R.anim.ixmerio_short_form_fade_in).apply {
                    duration = 200
                    startOffset = 200
                    setAnimationListener(FadeInListener(adapter, holder))
                }
                playerView.startAnimation(animation)
            } else {
                holder.poster.visibility = View.INVISIBLE
            }
            playerView.visibility = View.VISIBLE
            // The duration check runs only while playing and is cancelled on pause.
            holder.startCheckedVideoDuration()
        } else {
            playerView.clearAnimation()
            holder.cancelCheckedVideoDuration()
        }
        // Sent on both transitions, with the paused flag as the inverse of isPlaying.
        holder.webView?.onVideoPaused(
            IxmeRioShortformMessageOnVideoPaused(
                item.srn,
                cardList?.getOrNull(playerView.getCurrentMediaItemIndex())?.videoUrl,
                !isPlaying
            )
        )
    }

    override fun onPlayerError(error: IxmeRioExoPlayer.PlayerException) {
        val playerView = holder.playerView?: return
        holder.getItem(holder.adapterPosition) ?: return
        // Resets the player, prepares the same URLs, and reruns the playable-position check so
        // playback can resume.
        playerView.pauseVideo()
        playerView.stopVideo()
        playerView.prepareVideos(holder.currentVideoUrls)
        holder.playablePositionObserver.onChanged(adapter.listener.playablePositionLiveData.value)
    }

}
