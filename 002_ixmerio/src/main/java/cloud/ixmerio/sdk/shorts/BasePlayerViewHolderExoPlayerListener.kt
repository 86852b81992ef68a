/*
 * Relays one view holder's player events to its web overlay and adapter. A ready player seeks to
 * any pending start position, reports the item as initialized and rechecks whether it should play.
 * An ended player is looped to the start. A play or pause change animates the player into view and
 * starts or cancels the duration check. An error rebuilds the playlist. Each handler first checks
 * that the player view exists and that the holder still maps to an item.
 */
package cloud.ixmerio.sdk.shorts

import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BasePlayerViewHolderExoPlayerListener(
    private val holder: IxmeRioShortformAdapter.BasePlayerViewHolder,
    private val adapter: IxmeRioShortformAdapter,
    private val itemView: View
): IxmeRioExoPlayer.Listener() {
    override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
        if (holder.playerView == null) return

        // Any state change cancels the pending progress spinner and hides it, whatever the new
        // state.
        holder.progressBarJob?.cancel()
        holder.progressBar?.visibility = View.GONE


        if (state == IxmeRioExoPlayer.State.STATE_READY) {
            // A position at or beyond itemCount means the item was removed. NO_POSITION is left to
            // getItem.
            if (holder.adapterPosition >= adapter.itemCount && holder.adapterPosition != RecyclerView.NO_POSITION) return
            val item = holder.getItem(holder.adapterPosition) ?: return
            holder.initWebViewComponent()
            // The start position is used once: it is reset to 0 so a later READY, such as after a
            // loop, does not seek back to it again.
            if (adapter.startPositionMs != 0L) {
                holder.playerView.seekTo(
                    adapter.startPositionMs
                )
                adapter.startPositionMs = 0L
            }
            adapter.listener.videoInitializedListener.invoke(item)
            // Passes the current playable position to the observer as if it had just changed, so
            // the now-ready player is started or held by the same rule used for scrolling.
            holder.playablePositionObserver.onChanged(adapter.listener.playablePositionLiveData.value)
        } else if (state == IxmeRioExoPlayer.State.STATE_ENDED) {
            val item = holder.getItem(holder.adapterPosition) ?: return
            // The video URL for each message is the normal card at the current media item index;
            // getOrNull yields null when the index is past the last card.
            val normals =
                item.cards?.mapNotNull { card -> card.toNormal() }

            // First reports the final time in seconds: a duration of 15000 ms becomes 15.0.
            holder.webView?.onVideoTimeUpdated(
                IxmeRioShortformMessageOnVideoTimeUpdated(
                    srn = item.srn,
                    videoUrl = normals?.getOrNull(holder.playerView.getCurrentMediaItemIndex())?.videoUrl,
                    currentTime = holder.playerView.getDuration().toDouble() / 1000
                )
            )
            adapter.listener.owner.lifecycleScope.launch {
                // After a 300 ms pause, the loop is announced, playback restarts from item 0 at 0
                // ms, and time 0.0 is reported, in that order.
                delay(300)
                holder.webView?.onVideoLooped(
                    IxmeRioShortformMessageOnVideoLooped(
                        srn = item.srn,
                        videoUrl = normals?.getOrNull(holder.playerView.getCurrentMediaItemIndex())?.videoUrl
                    )
                )
                holder.playerView.seekTo(0, 0)
                holder.playerView.playVideo()
                holder.webView?.onVideoTimeUpdated(
                    IxmeRioShortformMessageOnVideoTimeUpdated(
                        srn = item.srn,
                        videoUrl = normals?.getOrNull(holder.playerView.getCurrentMediaItemIndex())?.videoUrl,
                        currentTime = 0.0
                    )
                )
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (holder.playerView == null) return

        if (holder.adapterPosition >= adapter.itemCount && holder.adapterPosition != RecyclerView.NO_POSITION) return
        val item = holder.getItem(holder.adapterPosition) ?: return
        val normals =
            item.cards?.mapNotNull { card -> card.toNormal() }

        if (isPlaying) {
            // The fade-in runs only when the player view is still hidden. Non-detail lists use a 1
            // s fade, and the detail view a 200 ms fade.
            if (adapter.listener.type != IxmeRioShortform.ViewType.DETAIL_TYPE && holder.playerView.visibility != View.VISIBLE) {
                holder.playerView.startAnimation(
                    AnimationUtils.loadAnimation(
                        itemView.context,
                        R.anim.ixmerio_short_form_fade_in
                    ).apply {
                        duration = 1_000
                        startOffset = 200
                    })
            } else if (adapter.listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE && holder.playerView.visibility != View.VISIBLE) {
                holder.playerView.startAnimation(
                    AnimationUtils.loadAnimation(
                        itemView.context,
                        R.anim.ixmerio_short_form_fade_in
                    ).apply {
                        duration = 200
                        startOffset = 200
                        setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation?) {
                            }

                            // In the detail view, playback is restarted once the fade finishes,
                            // within the owner's lifecycle scope.
                            override fun onAnimationEnd(animation: Animation?) {
                                adapter.listener.owner.lifecycleScope.launch {
                                    restartPlaybackAfterAnimation(holder)
                                }
                            }

                            override fun onAnimationRepeat(animation: Animation?) {
                            }

                        })
                    }
                )
            } else {
                // Reached only when the player is already visible, so the poster is simply hidden
                // with no animation.
                holder.poster.visibility =
                    View.INVISIBLE
            }
            holder.playerView.visibility = View.VISIBLE
            holder.startCheckedVideoDuration()
        } else {
            // On pause, a running fade is dropped and the duration check stops.
            holder.playerView.clearAnimation()
            holder.cancelCheckedVideoDuration()
        }

        // Sent on both play and pause: paused is the inverse of isPlaying.
        holder.webView?.onVideoPaused(
            IxmeRioShortformMessageOnVideoPaused(
                srn = item.srn,
                videoUrl = normals?.getOrNull(holder.playerView.getCurrentMediaItemIndex())?.videoUrl,
                paused = !isPlaying
            )
        )
    }

    override fun onPlayerError(error: IxmeRioExoPlayer.PlayerException) {
        if (holder.playerView == null) return

        holder.getItem(holder.adapterPosition) ?: return
        // Recovers by stopping and re-preparing the holder's current URLs, then applies the
        // playable position again so the player resumes if it is still the one that should play.
        holder.playerView.pauseVideo()
        holder.playerView.stopVideo()
        holder.playerView.prepareVideos(holder.currentVideoUrls)
        holder.playablePositionObserver.onChanged(adapter.listener.playablePositionLiveData.value)
    }
}
