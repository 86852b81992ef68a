/*
 * Plays a shortform card's video in an ExoPlayer view or a YouTube view over a poster image, and
 * starts or stops playback coroutines as the card's visibility changes. A LiveData of visible
 * adapter positions drives visiblePositionObserver. That observer launches playVideo or
 * showProgress in the owner's lifecycleScope and keeps the Job in playJob or progressBarJob, so
 * later events can cancel it. ExoPlayer state callbacks report pause, end and failure to the
 * card's web view and the adapter listener, apply a pending startPositionMs seek once, and start
 * or stop the duration check. setResizeMode chooses fit or zoom for player and poster from the
 * first normal card's size, the view type and the global resize mode.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import cloud.ixmerio.sdk.common.IxmeRioResizeMode
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCardNormalData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCardType
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// This excerpt covers the base player holder of IxmeRioShortformAdapter: it sizes a card's
// player and poster, and reacts to visibility, background and attach events.
// Members declared in other parts that this part uses:
//   var startPositionMs: Long
//   fun seekTo(position: Long)
//   val videoUrl: String?
//   abstract class BaseViewHolder : RecyclerView.ViewHolder, ViewDetector, Binder, Recycler
//   abstract val webView: IxmeRioShortformWebView?
//   fun startCheckedVideoDuration()
//   fun cancelCheckedVideoDuration()
internal class IxmeRioShortformAdapter(private val listener: IxmeRioShortformAdapterListener,diffCallback: DiffUtil.ItemCallback<IxmeRioShortformData>) :
    ListAdapter<IxmeRioShortformData, androidx.recyclerview.widget.RecyclerView.ViewHolder>(diffCallback) {
    companion object

    /**
     * playerView and progressBar may be null, so every use of them goes through a safe call or an
     * early return.
     */
    abstract inner class BasePlayerViewHolder constructor(
        itemView: View,
        cardParent: View,
        val poster: ImageView,
        val playerView: IxmeRioExoPlayer?,
        private val youtubeParent: ViewGroup,
        val progressBar: View?
    ) : BaseViewHolder(itemView, cardParent, poster) {
        /**
         * type selects the branch the visibility observer takes, and data supplies srn, productId,
         * startDate and title for callbacks; while data is null the player listener ignores every
         * event.
         */
        private var type: IxmeRioShortformCardType? = null
        private var data: IxmeRioShortformData? = null

        /**
         * Stays null for cards without a YouTube view, and the YouTube branch of the visibility
         * observer does nothing until it is set.
         */
        var youtubeView: IxmeRioShortformYoutubeView? = null

        /**
         * 스크린에 보여지는 카드 포지션 값들 중에 자신 포지션이 있는지 여부를 리턴하는 옵저버
         */
        private val visiblePositionObserver = Observer<List<Int>> {
            // Playback starts only when exactly one card is visible and it is this holder: with
            // position 3, a list [3] launches playVideo, while [3, 4] cancels playJob.
            if (type == IxmeRioShortformCardType.YOUTUBE) {
                if (youtubeView == null) return@Observer
                if (it.size == 1 && it.contains(adapterPosition)) { //보이는 카드 중에 내가 보이는 경우
                    // An uninitialised YouTube view gets no play job, and only a later emission of
                    // visible positions can start it.
                    if (youtubeView?.isInit() == false) {
                        return@Observer
                    }
                    // Launched in the owner's lifecycleScope, so the job is also cancelled when
                    // that lifecycle is destroyed.
                    playJob = listener.owner.lifecycleScope.launch {
                        playVideo()
                    }
                } else {
                    // The poster comes back only when the playable positions are known and exclude
                    // this position; a null value leaves the poster as it is.
                    if(listener.playablePositionLiveData.value?.contains(adapterPosition) == false){
                        youtubeView?.setPosterVisibility(View.VISIBLE)
                    }
                    playJob?.cancel()
                }
            } else {
                // Non-YouTube cards cancel any play job on every emission and only launch the
                // progress coroutine, and progressBarJob is not cancelled here.
                playJob?.cancel()
                if (it.size == 1 && it.contains(adapterPosition)) { //보이는 카드 중에 내가 보이는 경우
                    progressBarJob = listener.owner.lifecycleScope.launch {
                        showProgress()
                    }
                }
            }
        }

        /**
         * isBackground 값을 구독
         * 값이 바뀌면 현재 카드의 플레이 코루틴 정지
         */
        private val isBackgroundObserver = Observer<Boolean> {
            // Any emitted value, true or false, cancels the current card's play job.
            playJob?.cancel()
        }

        private val exoPlayerListener = object : Player.Listener {
            override fun onPlayerStateChanged(
                playWhenReady: Boolean,
                playbackState: Int
            ) {
                // Events that arrive before data is bound are dropped.
                val data = data ?: return
                when (playbackState) {
                    Player.STATE_READY -> {
                        if (playWhenReady) {
                            // A pending start position goes to the YouTube view when playing and
                            // to ExoPlayer when paused, then resets to 0 so it is applied once;
                            // since 0 means no pending seek, a saved position of exactly 0 is
                            // never sought.
                            if (startPositionMs != 0L) {
                                youtubeView?.seekTo(startPositionMs)
                                startPositionMs = 0L
                            }
                            startCheckedVideoDuration()
                        } else {
                            cancelCheckedVideoDuration()
                            if (startPositionMs != 0L) {
                                playerView?.player?.seekTo(startPositionMs)
                                startPositionMs = 0L
                            }
                        }
                        // The url falls back to the playing media's tag, and because toString runs
                        // on a nullable value, a missing tag is sent as the text "null".
                        webView?.onVideoPaused(
                            IxmeRioShortformMessageOnVideoPaused(
                                srn = data.srn,
                                url = youtubeView?.videoUrl
                                    ?: playerView?.playingMediaInfo?.tag.toString(),
                                paused = !playWhenReady
                            )
                        )
                    }

                    // On end, both jobs are cancelled and videoDurationJob is cleared before the
                    // listener and the web view are told the video finished.
                    Player.STATE_ENDED -> {
                        playJob?.cancel()
                        videoDurationJob?.cancel()
                        videoDurationJob = null
                        listener.onCompletionPlay(
                            data.productId,
                            data.startDate,
                            data.title
                        )
                        webView?.onVideoEnd(
                            IxmeRioShortformMessageOnVideoEnd(
                                srn = data.srn,
                                url = youtubeView?.videoUrl
                                    ?: playerView?.playingMediaInfo?.tag.toString()
                            )
                        )
                        // Rewinds to the start so the next play begins at 0, and in test mode the
                        // video replays at once.
                        playerView?.player?.seekTo(0L)
                        if (listener.owner.isTest) {
                            playVideo()
                        }
                    }
                }
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                // Logged before the data check, so failures are recorded even when no card is
                // bound.
                Log.e("IxmeRioShortform", "Play video failed", error)
                val data = data ?: return
                playJob?.cancel()
                listener.onFailedPlay(data.productId, data.startDate, data.title)
            }
        }

        /**
         * Keep the running coroutines so the observers and player callbacks can cancel them.
         */
        var playJob: Job? = null
        var progressBarJob: Job? = null

        /**
         * Follows the READY branch for an attach event: visible applies the pending YouTube seek
         * and starts the duration check, hidden cancels it; the url here is only the YouTube
         * view's and may be null.
         */
        private fun handleAttachedPlayback(data: IxmeRioShortformData, isVisible: Boolean) {
            if (isVisible) {
                if (startPositionMs != 0L) {
                    youtubeView?.seekTo(startPositionMs)
                    startPositionMs = 0L
                }
                startCheckedVideoDuration()
            } else {
                cancelCheckedVideoDuration()
            }
            webView?.onVideoPaused(
                IxmeRioShortformMessageOnVideoPaused(
                    srn = data.srn,
                    url = youtubeView?.videoUrl,
                    paused = isVisible.not()
                )
            )
        }

        override fun setResizeMode() {
            // Nothing is resized or loaded while the hosting Activity is finishing, and a context
            // that is not an Activity passes this check.
            if ((itemView.context as? Activity)?.isFinishing == true) return
            // Only NORMAL cards are resized; other types leave the views as they are.
            if (type == IxmeRioShortformCardType.NORMAL) {
                // Cards that toNormal cannot convert are dropped, and only the first remaining one
                // is used; cards is null when data or its card list is null.
                val cards = data?.cards?.let { cards ->
                    val cardList = arrayListOf<IxmeRioShortformCardNormalData>()
                    cards.forEach {
                        val card = it.toNormal()
                        if (card != null) {
                            cardList.add(card)
                        }
                    }
                    return@let cardList
                }
                if (playerView == null) { // 이세끼가 가끔 null임
                    return
                }
                // With no card, width and height are 0, which is never landscape and never gives a
                // ratio.
                val width = cards?.firstOrNull()?.width ?: 0
                val height = cards?.firstOrNull()?.height ?: 0
                // In DETAIL view, fit applies on tablets, in FIT mode, or for landscape video
                // outside CENTER_CROP: a 1920x1080 video in AUTO on a phone fits, and 1080x1920
                // zooms. Other view types always zoom.
                if (listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE) {
                    if (itemView.context.isTablet()
                        || IxmeRioShortform.resizeMode == IxmeRioResizeMode.FIT
                        || (IxmeRioShortform.resizeMode != IxmeRioResizeMode.CENTER_CROP && (width > height))
                    ) {
                        playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
                    } else {
                        playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
                    }
                } else {
                    playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
                }
                cards?.firstOrNull()?.poster?.let {
                    // Posted to the view's queue, so the poster updates after the current pass,
                    // using the same rule to pick scale type and request transform so poster and
                    // player match.
                    itemView.post {
                        poster.visibility = View.VISIBLE
                        val scaleType = if (listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE) {
                            if (itemView.context.isTablet()
                                || IxmeRioShortform.resizeMode == IxmeRioResizeMode.FIT
                                || (IxmeRioShortform.resizeMode != IxmeRioResizeMode.CENTER_CROP && (width > height))
                            ) {
                                ImageView.ScaleType.FIT_CENTER
                            } else {
                                ImageView.ScaleType.CENTER_CROP
                            }
                        } else {
                            ImageView.ScaleType.CENTER_CROP
                        }
                        poster.scaleType = scaleType
                        val request = listener.requestManager
                            .load(it)
                            .dontAnimate()
                        if (listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE) {
                            if (itemView.context.isTablet()
                                || IxmeRioShortform.resizeMode == IxmeRioResizeMode.FIT
                                || (IxmeRioShortform.resizeMode != IxmeRioResizeMode.CENTER_CROP && (width > height))

                            ) {
                                request.optionalFitCenter()
                            } else {
                                request.optionalCenterCrop()
                            }
                        } else {
                            request.optionalCenterCrop()
                        }.into(poster)
                    }
                    try {
                        // && binds tighter than ||, so this means DETAIL and (tablet with nonzero
                        // size, or landscape in AUTO, or FIT): on a phone in AUTO, 1920x1080 sets
                        // ratio "1920:1080", while CENTER_CROP sets none.
                        if (((listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE
                                        && (itemView.context.isTablet() && (width != 0 && height != 0)
                                        || (width > height) && IxmeRioShortform.resizeMode == IxmeRioResizeMode.AUTO
                                        || IxmeRioShortform.resizeMode == IxmeRioResizeMode.FIT))
                            )
                        ) {
                            val playerParams = playerView.layoutParams
                            if (playerParams is androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) {
                                // The ratio is set only for ConstraintLayout params; other params
                                // are assigned back unchanged.
                                playerParams.dimensionRatio = "$width:$height"
                            }
                            playerView.layoutParams = playerParams

                            val posterParams = poster.layoutParams
                            if (posterParams is androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) {
                                posterParams.dimensionRatio = "$width:$height"
                            }
                            poster.layoutParams = posterParams
                        } else {
                            // DETAIL holders clear the ratio so a reused holder does not keep an
                            // earlier card's shape; other view types are left alone.
                            if (listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE) {
                                //비율 초기화
                                val playerParams = playerView.layoutParams
                                if (playerParams is androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) {
                                    playerParams.dimensionRatio = null
                                }
                                playerView.layoutParams = playerParams

                                val posterParams = poster.layoutParams
                                if (posterParams is androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) {
                                    posterParams.dimensionRatio = null
                                }
                                poster.layoutParams = posterParams
                            }
                        }
                    } catch (e: Exception) {
                        // Errors are logged and not rethrown, and the poster load posted above
                        // still runs.
                        e.errorIxmeRioLog()
                    }
                } ?: run {
                    // Without a poster URL the poster keeps its layout space but shows nothing, so
                    // no earlier image stays visible.
                    poster.visibility = View.INVISIBLE
                    poster.setImageResource(0)
                }
            }
        }
    }
}
