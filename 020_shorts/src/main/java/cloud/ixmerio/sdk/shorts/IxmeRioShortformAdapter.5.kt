/*
 * Shows a list of shortform items, with ListAdapter diffing the submitted lists. Each view holder
 * wires many observers that forward data to handler functions, passing the adapter, the holder or
 * the item view as context. Each holder also observes listener.owner's lifecycle to start and
 * release video and to mark its detail page active or inactive. currentSrn and previousSrn belong
 * to the adapter, so every holder shares them, and previousSrn is what each holder reports as the
 * prior shorts when its page becomes active.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformProductData
import kotlinx.coroutines.Job

/**
 * submitList updates go through shortformDiffCallback, so only changed items are rebound.
 */
class IxmeRioShortformAdapter internal constructor(
    private val listener: IxmeRioShortformAdapterListener
) : ListAdapter<IxmeRioShortformData, RecyclerView.ViewHolder>(shortformDiffCallback) {
    /**
     * Adapter-level fields shared by every holder: savePreviousSrn moves currentSrn into
     * previousSrn only when a different srn is bound.
     */
    private var currentSrn: String? = null
    private var previousSrn: String? = null

    /**
     * BaseViewHolder declares Binder, Recycler and ViewDetector but defines none of their methods,
     * so each concrete holder must implement binding, recycling and attach/detach handling.
     */
    interface Binder {
        fun onBind(data: IxmeRioShortformData)
    }

    interface Recycler {
        fun onRecycled()
    }

    interface ViewDetector {
        fun onViewAttachedToWindow()
        fun onViewDetachedFromWindow()
    }

    abstract inner class BaseViewHolder(
        itemView: View,
        private val cardParent: View,
        private val poster: ImageView?,
    ) : RecyclerView.ViewHolder(itemView), ViewDetector, Binder, Recycler {

        /**
         * Cancelled on ON_STOP and in detachedTask before releaseVideo, so a pending player setup
         * cannot continue after the video is released.
         */
        private var initVideoPlayerJob: Job? = null

        /**
         * Ignores null, then builds the detail view from the item at the current adapter position.
         * ids joins the non-null, non-empty shortsIds of the current list, e.g. ["a", "", null,
         * "b"] gives "a,b", and ids is null when the list LiveData has no value.
         */
        private val clientInitializedObserver = Observer<IxmeRioShortformInitializedData?> {
            if (it == null) return@Observer
            val item = getItem(adapterPosition) ?: return@Observer
            webView?.setShortsSingleDetailView(
                shortformJSONObject(
                    itemView.context,
                    item,
                    adapterPosition,
                    mapOf(
                        "shorts" to item.json,
                        "ids" to listener.shortsCurrentListLiveData.value?.mapNotNull { it.shortsId }
                            ?.filter { it.isNotEmpty() }
                            ?.joinToString(",")
                    )
                )
            )
        }

        /**
         * Acts only when the event's srn matches this holder's item, so metadata for other items
         * leaves this holder untouched. It then pushes duration, time, mute and paused state
         * (paused is the negation of isPlaying), with duration and currentPosition divided by 1000
         * before sending.
         */
        private val shortsInitializedObserver = Observer<IxmeRioShortformMetaData?> {
            if (it == null) return@Observer
            val item = getItem(adapterPosition) ?: return@Observer
            if (item.srn == it.shorts?.srn) {
                webView?.onVideoDurationChanged(
                    IxmeRioShortformMessageOnVideoDurationChanged(
                        item.srn,
                        videoUrl,
                        (duration / 1000)
                    )
                )
                webView?.onVideoTimeUpdated(
                    IxmeRioShortformMessageOnVideoTimeUpdated(
                        item.srn,
                        videoUrl,
                        currentPosition / 1000
                    )
                )
                webView?.onVideoMuted(
                    IxmeRioShortformMessageOnVideoMuted(
                        item.srn,
                        videoUrl,
                        currentMutedWhenStart
                    )
                )
                webView?.onVideoPaused(
                    IxmeRioShortformMessageOnVideoPaused(
                        item.srn,
                        videoUrl,
                        !isPlaying()
                    )
                )
                webView?.setCustomShortform(item.payload)
                // The page is activated only if this position is currently visible and not already
                // active. Setting isActive stops a repeated event from re-sending the session info
                // and active signal.
                if (listener.visiblePositionLiveData.value?.contains(adapterPosition) == true && webView?.isActive == false) {
                    webView?.onChangedSessionInfo(ixmerioSessionId)
                    webView?.onShortsDetailPageActive(
                        listener.shortsCurrentListLiveData.value ?: emptyList(),
                        previousSrn,
                        item.srn,
                        adapterPosition
                    )
                    webView?.isActive = true
                }
                // Set for any matching event, visible or not, because the ON_RESUME and ON_PAUSE
                // branches do nothing until isInitialized is true.
                webView?.isInitialized = true
            }
        }

        /**
         * Forwards the srn to shortsRemovedListener only when the removal event names this
         * holder's item.
         */
        private val shortsRemovedObserver = Observer<IxmeRioShortformMetaData?> {
            if (it == null) return@Observer
            val item = getItem(adapterPosition) ?: return@Observer
            if (item.srn == it.shorts?.srn) {
                listener.shortsRemovedListener(
                    item.srn
                )
            }
        }

        /**
         * The following observers pass their value, null included, straight to handler functions,
         * giving each the holder and/or adapter it needs as context.
         */
        private val shortsPauseObserver = Observer<IxmeRioShortformReceiveSetVideoPause?> {
            onShortsPause(this, this@IxmeRioShortformAdapter, it)
        }

        private val shortsMuteObserver = Observer<IxmeRioShortformReceiveSetVideoMute?> {
            onShortsMute(this, this@IxmeRioShortformAdapter, it)
        }

        private val shortsSeekToObserver = Observer<IxmeRioShortformReceiveSetVideoSeekTime?> {
            onShortsSeekTo(this, this@IxmeRioShortformAdapter, it)
        }

        private val enableSwipeDownObserver = Observer<Boolean?> {
            onEnableSwipeDown(this@IxmeRioShortformAdapter, it)
        }

        private val showCommentInputObserver = Observer<Boolean?> {
            onShowCommentInput(this@IxmeRioShortformAdapter, it)
        }

        private val focusCommentInputObserver = Observer<Boolean?> {
            onFocusCommentInput(this@IxmeRioShortformAdapter, it)
        }

        private val writeCommentObserver = Observer<Boolean?> {
            onWriteComment(this@IxmeRioShortformAdapter, it)
        }

        private val productDataObserver =
            Observer<Pair<IxmeRioShortformIdentifier, IxmeRioShortformProductData>?> {
                onProductData(this@IxmeRioShortformAdapter, it)
            }

        private val bannerDataObserver =
            Observer<Pair<IxmeRioShortformIdentifier, String>?> {
                onBannerData(this@IxmeRioShortformAdapter, it)
            }

        private val onEventDataObserver =
            Observer<IxmeRioShortformOnEventData?> {
                onEventData(this@IxmeRioShortformAdapter, it)
            }

        private val shareDataObserver =
            Observer<Pair<Context, IxmeRioShortformShareData>?> {
                onShareData(this@IxmeRioShortformAdapter, it)
            }

        private val shareUrlObserver =
            Observer<Pair<Context, String>?> {
                onShareUrl(this@IxmeRioShortformAdapter, it)
            }

        private val radiusObserver = Observer<Float?> {
            onRadius(this, it)
        }

        private val playablePositionObserver = Observer<List<Int>?> {
            onPlayablePosition(this, this@IxmeRioShortformAdapter, it)
        }

        private val visiblePositionObserver = Observer<List<Int>?> {
            onVisiblePosition(this@IxmeRioShortformAdapter, this, itemView, it)
        }

        /**
         * Unlike the others this observer takes a non-null String.
         */
        private val commentObserver = Observer<String> {
            onComment(this@IxmeRioShortformAdapter, this, it)
        }

        private val shownCommentInputObserver = Observer<Boolean?> {
            onShownCommentInput(this@IxmeRioShortformAdapter, this, it)
        }

        private val keyboardHeightObserver = Observer<Int?> {
            onKeyboardHeight(this@IxmeRioShortformAdapter, this, it)
        }

        private val commentInputHeightObserver = Observer<Int?> {
            onCommentInputHeight(this@IxmeRioShortformAdapter, this, it)
        }

        private val configurationChangedObserver = Observer<Boolean?> {
            onConfigurationChanged(this, it)
        }

        private val volumeMuteObserver = Observer<Boolean?> {
            onVolumeMute(itemView, this, it)
        }

        private val onBackPressedObserver = Observer<Boolean?> {
            onBackPressed(this@IxmeRioShortformAdapter, this, it)
        }

        private val attachedToWindowObserver = Observer<Boolean?> {
            onAttachedToWindow(this, it)
        }

        private val detachedToWindowObserver = Observer<Boolean?> {
            onDetachedToWindow(this, it)
        }

        private val isBackgroundObserver = Observer<Boolean?> {
            onIsBackground(this, it)
        }

        /**
         * On ON_DESTROY each stored position is mapped back to its item and reported through
         * onShortsDetachedListener. The list is then cleared so the same items are not reported
         * again.
         */
        private val currentVisiblePositions = mutableListOf<Int>()

        private val currentVideoUrls = arrayListOf<String>()

        /**
         * Runs once per holder and adds a LifecycleEventObserver to listener.owner's lifecycle, so
         * every holder created reacts to the owner's lifecycle events.
         */
        init {
            listener.owner.lifecycle.addObserver(
                LifecycleEventObserver { _, event ->
                    when (event) {
                        // Re-sends session info and the active signal only for a page that is both
                        // initialized and still active, which restores a page that was active
                        // before ON_PAUSE.
                        Lifecycle.Event.ON_RESUME -> {
                            getItem(adapterPosition)?.let {
                                if (webView?.isInitialized == true) {
                                    if (webView?.isActive == true) {
                                        webView?.onChangedSessionInfo(ixmerioSessionId)
                                        webView?.onShortsDetailPageActive(
                                            listener.shortsCurrentListLiveData.value
                                                ?: emptyList(),
                                            previousSrn,
                                            it.srn,
                                            adapterPosition
                                        )
                                    }
                                }
                            }
                        }

                        // Replays the latest playable positions into the observer before setting
                        // up and playing the video, so play state rests on current positions
                        // rather than waiting for the next LiveData change.
                        Lifecycle.Event.ON_START -> {
                            playablePositionObserver.onChanged(listener.playablePositionLiveData.value)
                            initVideoPlayer()
                            playVideo()
                        }

                        // Sends only the inactive signal and leaves isActive true, which is what
                        // lets ON_RESUME re-activate the same page.
                        Lifecycle.Event.ON_PAUSE -> {
                            getItem(adapterPosition)?.let {
                                if (webView?.isInitialized == true) {
                                    if (webView?.isActive == true) {
                                        webView?.onShortsDetailPageInactive(
                                            it.srn,
                                            adapterPosition
                                        )
                                    }
                                }
                            }
                        }

                        // The job is cancelled first so a pending setup cannot recreate the player
                        // after release.
                        Lifecycle.Event.ON_STOP -> {
                            initVideoPlayerJob?.cancel()
                            releaseVideo()
                        }

                        Lifecycle.Event.ON_DESTROY -> {
                            currentVisiblePositions.forEach {
                                getItem(it)?.let { item ->
                                    listener.onShortsDetachedListener(item)
                                }
                            }
                            currentVisiblePositions.clear()
                            releaseVideo()
                        }

                        else -> {}
                    }
                }
            )
        }

        /**
         * Drops the web view's focus.
         */
        private fun detachWebViewComponent() {
            webView?.clearFocus()
        }

        /**
         * Tracks the last two distinct srns bound. Example: current "A", binding "B" gives
         * previous "A" and current "B", and binding "B" again changes nothing. If the item is
         * null, previous takes the current value and current becomes null.
         */
        private fun savePreviousSrn() {
            val item = getItem(adapterPosition)
            // Same shorts as before: keep the previous srn untouched
            if (currentSrn != null && currentSrn == item?.srn) return
            previousSrn = currentSrn
            currentSrn = item?.srn
        }

        /**
         * Replays the latest visible and playable positions into their observers, so a freshly
         * attached holder acts on the current state. The replay happens when the position is below
         * itemCount or is NO_POSITION.
         */
        private fun attachedTask() {
            if (adapterPosition < itemCount || adapterPosition == RecyclerView.NO_POSITION) {
                visiblePositionObserver.onChanged(listener.visiblePositionLiveData.value)
                playablePositionObserver.onChanged(listener.playablePositionLiveData.value)
            }
        }

        /**
         * The same teardown as ON_STOP: cancel any pending player setup, then release the video.
         */
        private fun detachedTask() {
            initVideoPlayerJob?.cancel()
            releaseVideo()
        }
    }
}
