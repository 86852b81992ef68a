/*
 * Binds shortform feed items to RecyclerView holders whose cards play either through a
 * IxmeRioExoPlayer or a IxmeRioShortformYoutubeView. Every playback call on BasePlayerViewHolder
 * switches on the holder's card type and forwards to whichever view matches, falling back to a
 * neutral value when the type is something else or that view is null. The adapter's listener
 * supplies shared state that shapes behaviour: the view type (detail or list), the Wi-Fi-only flag
 * and the event handler. initVideoPlayer must run before playback calls can do anything on a
 * native card, since it prepares the URL list, volume and resize mode.
 */
package cloud.ixmerio.sdk.shorts

import android.graphics.Color
import android.view.View
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.IxmeRioResizeMode
import cloud.ixmerio.sdk.common.extension.appendQueryParameters
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkChecker
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCardType
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

/**
 * Items are compared through IxmeRioShortformDiffUtil. The listener is read by the holders for
 * the view type, the Wi-Fi-only setting and the handler that receives mute events.
 */
class IxmeRioShortformAdapter(internal val listener: IxmeRioShortformAdapterListener): ListAdapter<IxmeRioShortformData, RecyclerView.ViewHolder>(IxmeRioShortformDiffUtil()) {

    companion object

    // Base holder for cards that play either a native video (ExoPlayer) or a YouTube video.
    abstract inner class BasePlayerViewHolder(itemView: View, val playerView: IxmeRioExoPlayer?) : BaseViewHolder(itemView) {
        /**
         * Null unless assigned from outside; YouTube-type calls return early or give defaults
         * while it is null.
         */
        var youtubeView: IxmeRioShortformYoutubeView? = null
        /**
         * Registered on the player only in the first-time setup branch of initVideoPlayer.
         */
        private lateinit var exoPlayerListener: ExoPlayerListener

        /**
         * Selects the branch in every method below; any value other than NORMAL or YOUTUBE makes
         * each method a no-op or return its default.
         */
        private var type: IxmeRioShortformCardType? = null
        private var data: IxmeRioShortformData? = null

        /**
         * For native cards, only cards where toNormal gives non-null are kept, and the player's
         * current media item index picks among them. For example, index 1 returns the second
         * remaining card's videoUrl, and an index past the end returns null.
         */
        override fun getVideoUrl(): String? {
            when(type) {
                IxmeRioShortformCardType.NORMAL -> {
                    if (playerView == null) return null

                    val data = getItem(this.adapterPosition) ?: return null

                    val cards = data.cards?.map { it.toNormal() }?.filterNotNull()

                    return cards?.getOrNull(playerView?.getCurrentMediaItemIndex() ?: 0)?.videoUrl
                }

                IxmeRioShortformCardType.YOUTUBE -> {
                    youtubeView?: return null
                    return youtubeView!!.getVideoUrl()
                }
                else -> {}
            }
            return null
        }
        /**
         * Returns 0.0 when there is no matching view, so callers cannot tell "not ready" from "at
         * the start".
         */
        override fun getCurrentPosition(): Double {
            when(type) {
                IxmeRioShortformCardType.NORMAL -> {
                    playerView?: return 0.0
                    return playerView!!.getCurrentPosition()
                }

                IxmeRioShortformCardType.YOUTUBE -> {
                    youtubeView?: return 0.0
                    return youtubeView!!.getCurrentTime()

                }
                else -> {}
            }
            return 0.0
        }

        /**
         * Same fallback as getCurrentPosition: 0.0 for an unknown type or an absent view.
         */
        override fun getDuration(): Double {
            when(type) {
                IxmeRioShortformCardType.NORMAL -> {
                    playerView?: return 0.0
                    return playerView!!.getDuration()
                }

                IxmeRioShortformCardType.YOUTUBE -> {
                    youtubeView?: return 0.0
                    return youtubeView!!.getDuration()
                }
                else -> {}
            }
            return 0.0

        }

        /**
         * Reports false rather than failing when the view for the current type is absent.
         */
        override fun isPlaying(): Boolean {
            when(type) {
                IxmeRioShortformCardType.NORMAL -> {
                    playerView?: return false
                    return playerView!!.isPlaying()
                }

                IxmeRioShortformCardType.YOUTUBE -> {
                    youtubeView?: return false
                    return youtubeView!!.isPlaying()

                }
                else -> {}
            }
            return false
        }

        /**
         * Does nothing for unknown types or when the matching view is null.
         */
        override fun playVideo() {
            when(type) {
                IxmeRioShortformCardType.NORMAL -> {
                    playerView?: return
                    playerView!!.playVideo()
                }

                IxmeRioShortformCardType.YOUTUBE -> {
                    youtubeView?: return
                    youtubeView!!.playVideo()
                }
                else -> {}
            }
        }

        override fun pauseVideo() {
            when(type) {
                IxmeRioShortformCardType.NORMAL -> {
                    playerView?: return
                    playerView!!.pauseVideo()
                }

                IxmeRioShortformCardType.YOUTUBE -> {
                    youtubeView?: return
                    youtubeView!!.pauseVideo()

                }
                else -> {}
            }
            
        }

        /**
         * The VIDEO_MUTED event is sent before the type check, so it goes out even when no view
         * ends up being muted.
         */
        override fun setVideoMute() {
            listener.handler.onEvent(itemView.context, getWebView(), "VIDEO_MUTED", IxmeRioShortformMessageShortsInNative(data, position).toMap())
            when(type) {
                IxmeRioShortformCardType.NORMAL -> {
                    playerView?: return
                    playerView?.setVolume(0f)
                }

                IxmeRioShortformCardType.YOUTUBE -> {
                    youtubeView?: return
                    youtubeView!!.setVideoMute()

                }
                else -> {}
            }
        }

        override fun setVideoUnmute() {
            // Like setVideoMute, the event is sent whatever the card type or view state.
            listener.handler.onEvent(itemView.context, getWebView(), "VIDEO_UNMUTED", IxmeRioShortformMessageShortsInNative(data, position).toMap())
            when(type) {
                IxmeRioShortformCardType.NORMAL -> {
                    playerView?: return
                    // On native cards, unmuting gives full volume only in the detail view when
                    // playback did not start muted; list views stay at volume 0 even after an
                    // unmute call.
                    if (listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE && !currentMutedWhenStart) {
                        playerView!!.setVolume(1f)
                    } else {
                        playerView!!.setVolume(0f)
                    }
                }

                IxmeRioShortformCardType.YOUTUBE -> {
                    youtubeView?: return
                    youtubeView!!.setVideoUnmute()

                }
                else -> {}
            }
        }

        override fun seekTo(position: Long) {
            when(type) {
                IxmeRioShortformCardType.NORMAL -> {
                    playerView?: return
                    // Seeks inside the media item that is currently playing, so the position is
                    // relative to that item, not to the whole playlist.
                    playerView?.seekTo(playerView!!.getCurrentMediaItemIndex(), position)
                }

                IxmeRioShortformCardType.YOUTUBE -> {
                    youtubeView?: return
                    youtubeView!!.seekTo(position)

                }
                else -> {}
            }
        }

        /**
         * Native setup runs only once per player, guarded by isInitPlayer. The YouTube branch has
         * no guard, so it reapplies initData and the mute state on every call.
         */
        override fun initVideoPlayer() {
            when(type) {
                IxmeRioShortformCardType.NORMAL -> {
                    playerView?: return
                    val data = getItem(this.adapterPosition) ?: return

                    val cards = data.cards?.map { it.toNormal() }?.filterNotNull()

                    val playOnlyWifi: Boolean = listener.playOnlyWifiLiveData.value ?: false

                    // Playback is allowed in the detail view, when Wi-Fi-only is off, or when
                    // Wi-Fi is connected. For example, a list view with Wi-Fi-only on and a
                    // cellular connection returns here without initializing.
                    if ((listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE) || !playOnlyWifi || (playOnlyWifi && IxmeRioNetworkChecker.isConnectWifi(itemView.context))) {

                    } else {
                        return
                    }

                    if (!playerView!!.isInitPlayer()) {

                        playerView!!.visibility = View.INVISIBLE
                        playerView!!.clearAnimation()
                        // Reports time 0.0 for the first card's URL before any media is prepared.
                        getWebView()?.onVideoTimeUpdated(
                            IxmeRioShortformMessageOnVideoTimeUpdated(
                                data.srn,
                                cards?.firstOrNull()?.videoUrl,
                                0.0
                            )
                        )

                        // True only in the detail view when the SDK config explicitly sets
                        // mixWithOthers to false; a missing config gives false.
                        val isCacheable = IxmeRioNetwork.shortsConfig?.sdk?.let {
                            listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE && it.mixWithOthers == false
                        } ?:false

                        // Caching is on only when the config explicitly sets isCached to true.
                        val isCached = IxmeRioNetwork.shortsConfig?.sdk?.let {
                            it.isCached == true
                        } ?:false

                        playerView?.initializePlayer(isCached, isCacheable)
                        playerView?.setShutterBackgroundColor(Color.TRANSPARENT)

                        if (listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE && !currentMutedWhenStart) {
                            playerView!!.setVolume(1f)
                        } else {
                            playerView!!.setVolume(0f)
                        }


                        // The shared URL list is cleared and rebuilt so it matches this item's
                        // cards before being handed to prepareVideos.
                        currentVideoUrls.also {
                            it.clear()

                            when(listener.type) {
                                IxmeRioShortform.ViewType.DETAIL_TYPE -> {
                                    // In detail view a complete card plays videoUrl, otherwise
                                    // originVideoUrl; null URLs are dropped, so the list can be
                                    // shorter than the card list.
                                    it.addAll(cards?.map {
                                        if (it.isComplete()) it.videoUrl else it.originVideoUrl
                                    }?.mapNotNull { it } ?: listOf())
                                }
                                else -> {
                                    // In list views a complete card plays its previewVideoUrl, and
                                    // an incomplete one plays originVideoUrl with preview=1
                                    // appended.
                                    it.addAll(cards?.map {
                                        when (it.isComplete()) {
                                            true -> {
                                                it.previewVideoUrl
                                            }
                                            false -> {
                                                it.originVideoUrl.appendQueryParameters(mapOf<String, String>(
                                                    "preview" to "1"
                                                ))
                                            }
                                        }
                                    }?.mapNotNull { it } ?: listOf())
                                }
                            }
                        }


                        playerView!!.prepareVideos(currentVideoUrls)

                        // Only the first card's size drives the resize choice; a missing size
                        // counts as 0.
                        var width = cards?.getOrNull(0)?.width ?: 0
                        var height = cards?.getOrNull(0)?.height ?: 0

                        // FIT is chosen only in the detail view, and only on a tablet, with FIT
                        // resize mode, or with a landscape first card when the mode isn't
                        // CENTER_CROP. Example: a 1920x1080 card on a phone in detail view gives
                        // FIT, while 1080x1920 gives ZOOM.
                        if (listener.type != IxmeRioShortform.ViewType.DETAIL_TYPE || !(itemView.context.isTablet() || IxmeRioShortform.resizeMode == IxmeRioResizeMode.FIT || (IxmeRioShortform.resizeMode != IxmeRioResizeMode.CENTER_CROP && width > height))) {
                            playerView!!.resizeMode = IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM
                        } else {
                            playerView!!.resizeMode = IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT
                        }

                        playerView?.addListener(exoPlayerListener)
                    }
                }

                // List views are always muted, and the detail view follows currentMutedWhenStart,
                // which matches the native branch's volume rule.
                IxmeRioShortformCardType.YOUTUBE -> {
                    val youtubeView = youtubeView?: return
                    youtubeView.initData()
                    if (listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE) {
                        if (currentMutedWhenStart) {
                            youtubeView?.setVideoMute()
                        } else {
                            youtubeView?.setVideoUnmute()
                        }
                    } else {
                        youtubeView?.setVideoMute()
                    }
                }
                else -> {}
            }
        }

    }
}
