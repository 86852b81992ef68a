/*
 * Shows a scrolling list of short-form videos, creating one of seven holder layouts and binding
 * each item's poster, texts, product block and, for the FULL type, a detail web view. Data flows
 * through ListAdapter.submitList into the payload-aware onBindViewHolder, which calls the holder's
 * onBind. While attached, each holder subscribes with observeForever to many LiveData streams on
 * the listener (visible and playable positions, pause, mute, seek, comment input, keyboard, back
 * press, configuration, window attach), and it removes them on detach. The player is created
 * lazily by initVideoPlayer when the holder's position becomes visible or playable. It is released
 * when the position leaves the visible list, on detach broadcast, on recycle or when the owner is
 * destroyed.
 */
package cloud.ixmerio.sdk.shorts

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.getPackageInfo
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.extension.setCornerRounded
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.common.extension.wordBreak
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkChecker
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformProductData
import cloud.ixmerio.sdk.shorts.extension.currency
import cloud.ixmerio.sdk.shorts.extension.dot
import cloud.ixmerio.sdk.shorts.extension.percent
import com.google.gson.Gson
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The listener supplies the layout type, the lifecycle owner, the image request manager and every
 * LiveData stream the holders react to, so all attached holders share its state.
 */
class IxmeRioShortformAdapter(private val listener: IxmeRioShortformAdapterListener) :
    ListAdapter<IxmeRioShortformData, RecyclerView.ViewHolder>(diffCallback) {

    /**
     * Overrides listener.type only when choosing the layout in onCreateViewHolder; resize mode,
     * volume, URL choice and scale type inside the holders still read listener.type.
     */
    var customViewType: IxmeRioShortform.ViewType? = null

    /**
     * Maps each ViewType to its layout and holder class; the when is exhaustive, so a new enum
     * value needs a branch here. Inflation uses attachToRoot false because RecyclerView attaches
     * the view itself.
     */
    private fun viewHolder(type: IxmeRioShortform.ViewType, parent: ViewGroup): RecyclerView.ViewHolder{
        return when (type) {
            IxmeRioShortform.ViewType.CARD_TYPE1 ->{
                val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_card_type1_video_ixmerio, parent, false)
                CardType1Holder(view)
            }
            IxmeRioShortform.ViewType.CARD_TYPE2 ->{
                val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_card_type2_video_ixmerio, parent, false)
                CardType2Holder(view)
            }
            IxmeRioShortform.ViewType.VERTICAL_TYPE1 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_vertical_type1_video_ixmerio, parent, false)
                VerticalType1Holder(view)
            }
            IxmeRioShortform.ViewType.VERTICAL_TYPE2 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_vertical_type2_video_ixmerio, parent, false)
                VerticalType2Holder(view)
            }
            IxmeRioShortform.ViewType.HORIZONTAL_TYPE1 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_horizontal_type1_video_ixmerio, parent, false)
                HorizontalType1Holder(view)
            }
            IxmeRioShortform.ViewType.HORIZONTAL_TYPE2 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_horizontal_type2_video_ixmerio, parent, false)
                HorizontalType2Holder(view)
            }
            IxmeRioShortform.ViewType.FULL -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_full_video_ixmerio, parent, false)
                FullTypeHolder(view)
            }
        }
    }

    /**
     * The viewType argument is ignored, so every holder in one adapter has the same class. For
     * example, with customViewType null and listener.type CARD_TYPE2, every row becomes a
     * CardType2Holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return customViewType?.let{
            viewHolder(it, parent)
        } ?: viewHolder(listener.type, parent)
    }

    /**
     * Binding is done in the three-argument overload below, which RecyclerView calls for every
     * bind; this overload is reached only through that overload's super call.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // do nothing
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        // Delegates to the two-argument overload above, which does nothing, so all real work
        // follows.
        super.onBindViewHolder(holder, position, payloads)

        // A full bind happens only when there are no payloads; a partial update carrying payloads
        // leaves the holder's views as they are. Every holder here implements Binder through
        // BaseViewHolder.
        if (payloads.isEmpty() && holder is Binder) {
            val data = getItem(position)
            holder.onBind(data)
        }
    }

    /**
     * Forwarding to ViewDetector lets a holder subscribe to the listener's streams only while its
     * view is on screen.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is ViewDetector) {
            holder.onViewAttachedToWindow()
        }
    }

    /**
     * Mirrors the attach path; the holder drops all its observeForever subscriptions here, because
     * they are not tied to any lifecycle.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is ViewDetector) {
            holder.onViewDetachedFromWindow()
        }
    }

    /**
     * A recycled holder releases its player, so a later bind starts with no initialized player and
     * initVideoPlayer builds a fresh one.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is Recycler) {
            holder.onRecycled()
        }
    }

    /**
     * Shared base of every holder. It owns the per-holder observers, the player setup, the poster
     * binding and the product binders used by the subclasses. cardParent gets corner rounding,
     * poster shows the first card's screenshot, and video plays the cards. webView is non-null
     * only for FULL, and every web message below is skipped when it is null. Being inner, it reads
     * the adapter's items and the listener directly.
     */
    abstract inner class BaseViewHolder(view: View, val cardParent: View, val poster: ImageView, val video: IxmeRioExoPlayer, val webView: IxmeRioShortformWebView? = null) :
        RecyclerView.ViewHolder(view), ViewDetector, Binder, Recycler {

        /**
         * Fires when the web component reports it is ready. It sends the web view the current
         * duration, time, mute and pause state, then the first active event if the item is
         * visible. Durations and positions are in milliseconds and are divided by 1000, so 15000
         * ms is sent as 15.0 seconds.
         */
        private val shortsInitializedObserver = Observer<IxmeRioShortformData> { data ->
            if (data == null) {
                return@Observer
            }

            // The event is broadcast to every attached holder; matching on srn makes only the
            // holder that shows that short respond.
            val shorts = getItem(layoutPosition) ?: return@Observer
            if (shorts.srn == data.srn) {

                // 숏폼 상세 페이지 WebComponent 초기 이벤트 전송
                webView?.let {
                    // The card is picked by the player's current media item index; getOrNull
                    // yields a null URL instead of throwing when the index is past the card list.
                    it.onVideoDurationChanged(IxmeRioShortformMessageOnVideoDurationChanged(shorts.srn, shorts.cards?.getOrNull(video.currentMediaItemIndex)?.videoUrl, video.duration / 1000.0))
                }

                webView?.let {
                    it.onVideoTimeUpdated(IxmeRioShortformMessageOnVideoTimeUpdated(shorts.srn, shorts.cards?.getOrNull(video.currentMediaItemIndex)?.videoUrl, video.currentPosition/1000.0))
                }

                webView?.let {
                    // A missing mute value is reported as not muted.
                    val muteData = listener.shortsMuteLiveData.value
                    it.onVideoMuted(IxmeRioShortformMessageOnVideoMuted(shorts.srn, shorts.cards?.getOrNull(video.currentMediaItemIndex)?.videoUrl, muteData?.mute ?: false))
                }

                webView?.let {
                    // Paused is reported as the inverse of isPlaying, so a player that is
                    // buffering or not yet started reports paused.
                    it.onVideoPaused(IxmeRioShortformMessageOnVideoPaused(shorts.srn, shorts.cards?.getOrNull(video.currentMediaItemIndex)?.videoUrl, video.isPlaying.not()))
                }

                // 화면에 보여지고 있는 숏폼 상세 페이지 WebComponent 첫번째 Active 이벤트 전송
                listener.visiblePositionLiveData.value?.let {
                    // Only a holder whose position is in the visible list sends active; isActive
                    // stops a second active event for the same holder.
                    if(it.contains(layoutPosition)) {
                        webView?.let { webView ->
                            if (webView.isActive.not()) {
                                webView.onShortsDetailPageActive(shorts.srn, layoutPosition)
                                webView.isActive = true
                            }
                        }
                    }
                }

                // all webcomponent event complete
                webView?.isInitialized = true
            }
        }

        /**
         * Applies a pause or play request to holders whose position is currently playable; others
         * ignore it.
         */
        private val shortsPauseObserver = Observer<IxmeRioShortformReceiveSetVideoPause> { event ->
            if (event == null) {
                return@Observer
            }

            // Ends early when the holder has no item, for example while its position is
            // NO_POSITION.
            getItem(layoutPosition) ?: return@Observer
            listener.playablePositionLiveData.value?.let {
                if(it.contains(layoutPosition)) {
                    // Ensures a player exists before play or pause. The call does nothing when the
                    // player is already initialized or when the wifi-only rule blocks it.
                    initVideoPlayer()
                    if (event.pause) {
                        video.pauseVideo()
                    }else{
                        video.playVideo()
                    }
                }
            }
        }

        /**
         * Unlike pause and seek, mute applies to every attached holder, not just playable ones.
         * Volume is 0 when muted and 1 otherwise, and the new state is echoed to the web view.
         */
        private val shortsMuteObserver = Observer<IxmeRioShortformReceiveSetVideoMute> { event ->
            if (event == null) {
                return@Observer
            }

            val shorts = getItem(layoutPosition) ?: return@Observer
            if (event.mute) {
                video.setVolume(0f)
            } else {
                video.setVolume(1f)
            }
            webView?.let {
                it.onVideoMuted(IxmeRioShortformMessageOnVideoMuted(shorts.srn, shorts.cards?.getOrNull(video.currentMediaItemIndex)?.videoUrl, event.mute == true))
            }
        }

        /**
         * Seeks only the playable holder, within the current media item. The seek time is in
         * seconds and is converted to milliseconds, so 2.5 becomes 2500.
         */
        private val shortsSeekToObserver = Observer<IxmeRioShortformReceiveSetVideoSeekTime> { event ->
            if (event == null) {
                return@Observer
            }

            getItem(layoutPosition) ?: return@Observer
            listener.playablePositionLiveData.value?.let {
                if(it.contains(layoutPosition)) {
                    video.seekTo(video.currentMediaItemIndex, (event.seekTime * 1000).toLong())
                }
            }
        }

        /**
         * Applies the shared corner radius to the card container each time the listener emits one.
         */
        private val radiusObserver = Observer<Float> { radius ->
            if (radius == null) {
                return@Observer
            }
            cardParent.setCornerRounded(radius)
        }

        /**
         * Entering the playable list initializes the player if needed and starts it. Leaving it
         * only pauses, and the player stays loaded so it can resume quickly.
         */
        private val playablePositionObserver =
            Observer<List<Int>> { positionList ->
                if(positionList?.contains(layoutPosition) == true) {
                    initVideoPlayer()
                    video.playVideo()
                }else{
                    video.pauseVideo()
                }
            }

        /**
         * Visibility controls the player's existence. A visible holder gets a player and the
         * shared mute state. A holder that leaves the visible list sends inactive, resets
         * isActive, and releases and hides its player.
         */
        private val visiblePositionObserver =
            Observer<List<Int>> { positionList ->
                if(positionList.contains(layoutPosition)) {
                    val shorts = getItem(layoutPosition) ?: return@Observer
                    initVideoPlayer()

                    // Mute is applied only when a mute value exists; otherwise the volume set by
                    // initVideoPlayer stays (1 for FULL, 0 for others).
                    listener.shortsMuteLiveData.value?.let {
                        val isMute = it.mute
                        webView?.let { webView ->
                            webView.onVideoMuted(IxmeRioShortformMessageOnVideoMuted(shorts.srn, shorts.cards?.getOrNull(video.currentMediaItemIndex)?.videoUrl, isMute))
                        }
                        if (isMute) {
                            video.setVolume(0f)
                        } else {
                            video.setVolume(1f)
                        }
                    }

                    webView?.let { webView ->
                        if (positionList.size == 1 && webView.isInitialized && webView.isActive.not()) {
                            webView.onShortsDetailPageActive(shorts.srn, layoutPosition)
                            webView.isActive = true
                        }
                    }

                }else{
                    // 스크롤되어 화면에서 숏폼이 사라질 때
                    webView?.let { webView ->
                        if (webView.isInitialized && webView.isActive) {
                            // Inactive is sent only if an active event was sent earlier and the
                            // web component finished initializing.
                            val shorts = getItem(layoutPosition) ?: return@Observer
                            webView.onShortsDetailPageInactive(shorts.srn, layoutPosition)
                        }
                    }
                    // Clearing the flag lets the next return to visibility send a fresh active
                    // event.
                    webView?.isActive = false
                    // The holder's listener is removed before release so the released player
                    // reports nothing back. The view stays hidden until initVideoPlayer runs
                    // again.
                    video.clearListener()
                    video.releasePlayer()
                    video.visibility = View.INVISIBLE
                }
            }

        /**
         * Passes typed comment text to the web view of the playable holder; an empty string is
         * ignored.
         */
        private val commentObserver = Observer<String> { comment ->
            if (comment.isEmpty()) {
                return@Observer;
            }

            listener.playablePositionLiveData.value?.let {
                if(it.contains(layoutPosition)) {
                    webView?.sendShortsCommentInputValue(comment);
                }
            }
        }

        /**
         * Tells the playable holder's web view whether the native comment input is shown.
         */
        private val shownCommentInputObserver = Observer<Boolean> { shown ->
            if (shown == null) {
                return@Observer;
            }

            listener.playablePositionLiveData.value?.let {
                if(it.contains(layoutPosition)) {
                    webView?.onCommentNativeInputShown(shown)
                }
            }
        }

        /**
         * Passes the keyboard height to the playable web view as the comment list's bottom margin.
         */
        private val keyboardHeightObserver = Observer<Int> { height ->
            listener.playablePositionLiveData.value?.let {
                if(it.contains(layoutPosition)) {
                    webView?.let {
                        it.setCommentListMarginBottom(height);
                    }
                }
            }
        }

        /**
         * Passes the native comment input's height to the playable web view.
         */
        private val commentInputHeightObserver = Observer<Int> { height ->
            listener.playablePositionLiveData.value?.let {
                if(it.contains(layoutPosition)) {
                    webView?.let {
                        it.setCommentInputHeight(height);
                    }
                }
            }
        }

        /**
         * Re-applies the same sizing rule as init and onBind after a configuration change. FULL on
         * a tablet fits the whole frame (FIT and FIT_CENTER); every other case fills and crops
         * (ZOOM and CENTER_CROP). The emitted value is ignored apart from null.
         */
        private val configurationChangedObserver = Observer<Boolean> { changed ->
            if (changed == null) {
                return@Observer
            }

            if (view.context.isTablet() && listener.type == IxmeRioShortform.ViewType.FULL) {
                video.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
            } else {
                video.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
            }

            val scaleType =
                if (listener.type == IxmeRioShortform.ViewType.FULL && view.context.isTablet()) {
                    ImageView.ScaleType.FIT_CENTER
                } else {
                    ImageView.ScaleType.CENTER_CROP
                }
            poster.scaleType = scaleType
        }

        /**
         * Forwards a system back press to the web view of the playable holder only.
         */
        private val onBackPressedObserver = Observer<Boolean> { isOnBackPressed ->
            if (isOnBackPressed == null) {
                return@Observer
            }

            listener.playablePositionLiveData.value?.let {
                if(it.contains(layoutPosition)) {
                    webView?.let {
                        it.onClickSystemBackButton()
                    };
                }
            }
        }

        /**
         * Another broadcast of window attach reruns attachedTask, so every attached holder catches
         * up with the current visible and playable lists. Only a null value is ignored.
         */
        private val attachedToWindowObserver = Observer<Boolean> { isAttachedToWindow ->
            if (isAttachedToWindow == null) {
                return@Observer
            }
            attachedTask()
        }

        /**
         * A detach broadcast releases every attached holder's player at once.
         */
        private val detachedToWindowObserver = Observer<Boolean> { isDetachedToWindow ->
            if (isDetachedToWindow == null) {
                return@Observer
            }
            detachedTask()
        }

        /**
         * One player listener per holder, built with the holder, the adapter and the item view.
         * initVideoPlayer adds it and clearListener removes it.
         */
        private val exoPlayerListener: ExoPlayerListener =
            ExoPlayerListener(this, this@IxmeRioShortformAdapter, view)

        /**
         * The video view starts hidden, so only the poster shows until a player is prepared.
         */
        init {
            video.visibility = View.INVISIBLE

            // Same sizing rule as configurationChangedObserver: only FULL on a tablet uses FIT;
            // everything else zooms to fill.
            if (listener.type == IxmeRioShortform.ViewType.FULL) {
                if (view.context.isTablet()) {
                    video.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
                } else {
                    video.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
                }
            } else {
                video.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
            }

            // Follows the owner's lifecycle, which is separate from window attachment. ON_START
            // re-sends active to a web view that was active and replays the playable list. ON_STOP
            // sends inactive and pauses. ON_DESTROY releases the player.
            listener.owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> {
                        // get current shorts data and check webview is active, if so, send detail page active event
                        getItem(layoutPosition)?.let { shorts ->
                            webView?.let {
                                // isActive is not cleared on stop, so it remembers which web view
                                // was active before the app went to the background and reactivates
                                // only that one.
                                if (it.isInitialized && it.isActive) {
                                    it.onShortsDetailPageActive(shorts.srn, layoutPosition)
                                }
                            }
                        }

                        // play on lifecycle start
                        listener.playablePositionLiveData.value?.let {
                            // Replaying the current playable list resumes the playable item and
                            // pauses the rest, as though the list had just changed.
                            playablePositionObserver.onChanged(it)
                        } ?: playablePositionObserver.onChanged(null)
                    }
                    Lifecycle.Event.ON_STOP -> {
                        // get current shorts data and check webview is active, if so, send detail page inactive event
                        getItem(layoutPosition)?.let { shorts ->
                            webView?.let {
                                if (it.isInitialized && it.isActive) {
                                    it.onShortsDetailPageInactive(shorts.srn, layoutPosition)
                                }
                            }
                        }

                        // pause on lifecycle stop
                        video.pauseVideo()
                    }
                    Lifecycle.Event.ON_DESTROY -> {
                        // Releases the player when the owner is destroyed, whether or not the
                        // holder is still attached.
                        video.releasePlayer()
                    }
                    else -> {}
                }
            })
        }

        /**
         * Builds and prepares the player at most once per release. It is called from several
         * observers, so the guards make repeat calls do nothing.
         */
        private fun initVideoPlayer() {
            val data = this.getItem(layoutPosition) ?: return

            val playOnlyWifi = listener.playOnlyWifiLiveData.value ?: false
            // Outside FULL, when wifi-only playback is on and wifi is off, no player is built and
            // the poster stays. FULL ignores this rule.
            if (listener.type != IxmeRioShortform.ViewType.FULL && playOnlyWifi && IxmeRioNetworkChecker.isConnectWifi(itemView.context)
                    .not()) {
                return
            }

            // Already initialized: the volume and the sources stay as they are.
            if (video.isInitPlayer) {
                return
            }

            video.visibility = View.INVISIBLE
            video.clearAnimation()

            // player initialize시 Video 시작 0초부터 비디오 재생할 수 있기 때문에 강제로 Zero Set 처리
            webView?.let {
                it.onVideoTimeUpdated(
                    IxmeRioShortformMessageOnVideoTimeUpdated(
                        data.srn,
                        data.cards?.firstOrNull()?.videoUrl,
                        0.0
                    )
                )
            }

            // The second flag is true only for FULL when shortsConfig.sdk.mixWithOthers is exactly
            // false; a missing config makes it false.
            video.initializePlayer(
                true,
                listener.type == IxmeRioShortform.ViewType.FULL && IxmeRioNetwork.shortsConfig?.sdk?.mixWithOthers == false
            )

            // FULL starts at full volume and list previews start muted; a later mute event or the
            // visible observer can change this.
            if (listener.type == IxmeRioShortform.ViewType.FULL) {
                video.setVolume(1f)
            } else {
                video.setVolume(0f)
            }

            // FULL and CARD_TYPE1 play each card's videoUrl and the other types play
            // previewVideoUrl. Cards without that URL are dropped, and null cards give an empty
            // list.
            val urls = when (listener.type) {
                IxmeRioShortform.ViewType.FULL,
                IxmeRioShortform.ViewType.CARD_TYPE1 -> {
                    data.cards?.mapNotNull { it.videoUrl }
                }

                else -> {
                    data.cards?.mapNotNull { it.previewVideoUrl }
                }
            } ?: emptyList()
            video.prepareVideos(urls)
            // The listener is attached after the sources are prepared and is removed again by
            // clearListener before release.
            video.addListener(exoPlayerListener)
        }

        /**
         * Pushes the player's current duration, time, mute and pause state to the web view without
         * checking srn or sending active. Called on attach so a reattached web view is in step
         * with the player.
         */
        fun initWebViewComponent(){
            val data = getItem(layoutPosition) ?: return

            webView?.let {
                it.onVideoDurationChanged(IxmeRioShortformMessageOnVideoDurationChanged(data.srn, data.cards?.getOrNull(video.currentMediaItemIndex)?.videoUrl, video.duration / 1000.0))
            }

            webView?.let {
                it.onVideoTimeUpdated(IxmeRioShortformMessageOnVideoTimeUpdated(data.srn, data.cards?.getOrNull(video.currentMediaItemIndex)?.videoUrl, video.currentPosition/1000.0))
            }

            webView?.let {
                val muteData = listener.shortsMuteLiveData.value
                it.onVideoMuted(IxmeRioShortformMessageOnVideoMuted(data.srn, data.cards?.getOrNull(video.currentMediaItemIndex)?.videoUrl, muteData?.mute ?: false))
            }

            webView?.let {
                it.onVideoPaused(IxmeRioShortformMessageOnVideoPaused(data.srn, data.cards?.getOrNull(video.currentMediaItemIndex)?.videoUrl, video.isPlaying.not()))
            }
        }

        /**
         * Replays the latest visible and then playable lists into this holder's observers, as if
         * both had just changed.
         */
        private fun attachedTask() {
            if (layoutPosition < this@IxmeRioShortformAdapter.itemCount || layoutPosition == RecyclerView.NO_POSITION) {
                listener.visiblePositionLiveData.value?.let { visiblePositionObserver.onChanged(it) }
                playablePositionObserver.onChanged(listener.playablePositionLiveData.value)
            }
        }

        /**
         * Same teardown as leaving the visible list, but without web events or hiding the view.
         */
        private fun detachedTask() {
            video.clearListener()
            video.releasePlayer()
        }

        /**
         * Job started by startCheckedVideoDuration; held so cancelCheckedVideoDuration can stop
         * it.
         */
        private var checkedVideoDurationJob: Job? = null

        /**
         * Wraps the adapter's getItem so negative positions such as NO_POSITION (-1) give null
         * instead of an index error; every observer relies on this early return.
         */
        fun getItem(position: Int): IxmeRioShortformData? {
            return if (position >= 0) {
                this@IxmeRioShortformAdapter.getItem(position)
            } else {
                null
            }
        }

        /**
         * Only for holders with a web view. It sends the current time at once, then launches
         * checkVideoDuration in the owner's lifecycleScope, so the job also ends when the owner is
         * destroyed.
         */
        fun startCheckedVideoDuration() {
            if (webView == null) {
                return
            }

            if (layoutPosition < this@IxmeRioShortformAdapter.itemCount || layoutPosition == RecyclerView.NO_POSITION) {
                val shorts = getItem(layoutPosition) ?: return
                webView?.onVideoTimeUpdated(IxmeRioShortformMessageOnVideoTimeUpdated(shorts.srn, shorts.cards?.getOrNull(video.currentMediaItemIndex)?.videoUrl, video.currentPosition/1000.0))
                checkedVideoDurationJob = listener.owner.lifecycleScope.launch {
                    checkVideoDuration(this@BaseViewHolder, shorts)
                }
            }
        }

        /**
         * Cancels the running job, if any; holders without a web view never start one.
         */
        fun cancelCheckedVideoDuration() {
            if (webView == null) {
                return
            }
            checkedVideoDurationJob?.let {
                if (it.isActive) {
                    it.cancel()
                }
            }
        }

        /**
         * Binds the poster from the first card's screenshot. With no screenshot the poster is
         * hidden and cleared, so a recycled view shows no stale image. The crop rule matches the
         * player's resize rule.
         */
        override fun onBind(data: IxmeRioShortformData) {
            val thumbnailUrl = data.cards?.firstOrNull()?.screenshotUrl

            if (thumbnailUrl == null) {
                poster.visibility = View.INVISIBLE
                poster.setImageResource(0)
            } else {
                poster.visibility = View.VISIBLE

                val scaleType =
                    if (listener.type == IxmeRioShortform.ViewType.FULL && itemView.context.isTablet()) {
                        ImageView.ScaleType.FIT_CENTER
                    } else {
                        ImageView.ScaleType.CENTER_CROP
                    }
                poster.scaleType = scaleType

                // The request's fitCenter or centerCrop repeats the ImageView scale type, so the
                // loaded bitmap is shaped the same way as the view.
                listener.requestManager.load(thumbnailUrl)
                    .dontAnimate()
                    .let {
                        if (listener.type == IxmeRioShortform.ViewType.FULL && itemView.context.isTablet()) {
                            it.fitCenter()
                        } else {
                            it.centerCrop()
                        }
                    }.into(
                        poster
                    )
            }
        }

        /**
         * Hides the video, syncs the web view, then subscribes to every stream. Each
         * observeForever delivers the stream's current value at once, so a freshly attached holder
         * acts on the last pause, mute, seek and position values. playablePositionObserver runs
         * before visiblePositionObserver in this order.
         */
        override fun onViewAttachedToWindow() {
            video.visibility = View.INVISIBLE
            video.clearAnimation()

            initWebViewComponent()

            listener.shortsInitializedLiveData.observeForever(shortsInitializedObserver)
            listener.shortsPauseLiveData.observeForever(shortsPauseObserver)
            listener.shortsMuteLiveData.observeForever(shortsMuteObserver)
            listener.shortsSeekToLiveData.observeForever(shortsSeekToObserver)
            listener.radiusLiveData.observeForever(radiusObserver)
            listener.playablePositionLiveData.observeForever(playablePositionObserver)
            listener.visiblePositionLiveData.observeForever(visiblePositionObserver)
            listener.commentLiveData.observeForever(commentObserver)
            listener.shownCommentInputLiveData.observeForever(shownCommentInputObserver)
            listener.keyboardHeightLiveData.observeForever(keyboardHeightObserver)
            listener.commentInputHeightLiveData.observeForever(commentInputHeightObserver)
            listener.onBackPressedLiveData.observeForever(onBackPressedObserver)
            listener.configurationChangedLiveData.observeForever(configurationChangedObserver)
            listener.attachedToWindowLiveData.observeForever(attachedToWindowObserver)
            listener.detachedToWindowLiveData.observeForever(detachedToWindowObserver)
        }

        /**
         * Must remove exactly the observers added on attach; observeForever has no lifecycle, so a
         * missed removal would keep a detached holder reacting.
         */
        override fun onViewDetachedFromWindow() {
            video.visibility = View.INVISIBLE
            video.clearAnimation()

            listener.shortsInitializedLiveData.removeObserver(shortsInitializedObserver)
            listener.shortsPauseLiveData.removeObserver(shortsPauseObserver)
            listener.shortsMuteLiveData.removeObserver(shortsMuteObserver)
            listener.shortsSeekToLiveData.removeObserver(shortsSeekToObserver)
            listener.radiusLiveData.removeObserver(radiusObserver)
            listener.playablePositionLiveData.removeObserver(playablePositionObserver)
            listener.visiblePositionLiveData.removeObserver(visiblePositionObserver)
            listener.commentLiveData.removeObserver(commentObserver)
            listener.shownCommentInputLiveData.removeObserver(shownCommentInputObserver)
            listener.keyboardHeightLiveData.removeObserver(keyboardHeightObserver)
            listener.commentInputHeightLiveData.removeObserver(commentInputHeightObserver)
            listener.onBackPressedLiveData.removeObserver(onBackPressedObserver)
            listener.configurationChangedLiveData.removeObserver(configurationChangedObserver)
            listener.attachedToWindowLiveData.removeObserver(attachedToWindowObserver)
            listener.detachedToWindowLiveData.removeObserver(detachedToWindowObserver)
        }

        /**
         * Pairs with the adapter's onViewRecycled; the next attach or visibility change builds a
         * new player.
         */
        override fun onRecycled() {
            video.releasePlayer()
        }

        /**
         * Card Type1, Horizontal Card Type1, Vertical Card Type1 ViewType Product Data View Binding.
         *
         * @param product The product data to be displayed.
         * @param productParent View of the product parent.
         * @param productBrand Text View for the product brand. If view type is horizontal or vertical, this view is null.
         * @param productDescription Text View for the product description.
         * @param productDiscount Text View for the product discount.
         * @param productPrice Text View for the product price.
         * @param productThumbnail Image View for the product thumbnail.
         */
        fun setCardType1View(
            product: IxmeRioShortformProductData?,
            productParent: View,
            productBrand: TextView? = null,
            productDescription: TextView,
            productDiscount: TextView,
            productPrice: TextView,
            productThumbnail: ImageView
        ) {
            // A null product hides the whole block, but every field below is still reset, so a
            // recycled view carries no old text or image.
            if (product == null) {
                productParent.visibility = View.GONE
            } else {
                productParent.visibility = View.VISIBLE
            }

            // The brand view exists only in the card layout; horizontal and vertical callers pass
            // null and skip this.
            productBrand?.let {
                it.text = product?.brand ?: ""
                if (product?.brand.isNullOrEmpty()) {
                    it.visibility = View.GONE
                } else {
                    it.visibility = View.VISIBLE
                }
            }

            productDescription.text = product?.name ?: ""
            if (product?.name.isNullOrEmpty()) {
                productDescription.visibility = View.GONE
            } else {
                productDescription.visibility = View.VISIBLE
            }

            // The discount is shown only for a non-null, non-zero rate with showPrice not false; a
            // null showPrice counts as shown. For example, a rate of 0.0 hides it.
            productDiscount.text =
                product?.discountRate?.let { percent(it, itemView.context) } ?: ""

            if (product == null ||
                product.discountRate == null ||
                product.discountRate == 0.0 ||
                product.showPrice == false
            ) {
                productDiscount.visibility = View.GONE
            } else {
                productDiscount.visibility = View.VISIBLE
            }

            // The price text is formatted with the product's own currency; it is hidden when
            // discountPrice is missing or showPrice is false.
            productPrice.text =
                product?.discountPrice?.let { currency(it, itemView.context, product.currency) } ?: ""

            if (product == null || product.discountPrice == null || product.showPrice == false) {
                productPrice.visibility = View.GONE
            } else {
                productPrice.visibility = View.VISIBLE
            }

            // A null product clears the image; a product without an image URL gets a fixed
            // drawable, and otherwise the image is loaded with a center crop.
            if (product == null) {
                productThumbnail.setImageResource(0)
            } else {
                val thumbnailUrl = product.imageUrl

                if (thumbnailUrl == null) {
                    productThumbnail.setImageResource(R.drawable.ic_rect_ffffff)
                } else {
                    listener.requestManager.load(thumbnailUrl)
                        .dontAnimate()
                        .centerCrop()
                        .into(
                            productThumbnail
                        )
                }
            }
        }


        /**
         * Card Type2, Horizontal Card Type2, Vertical Type2 ViewType Product Data View Binding.
         * And card type2 holder's product data is only first ProductData. (not list)
         * @param product The product data to be displayed.
         * @param count The count of products.
         * @param productCount Text View for the product count.
         * @param productThumbnail Image View for the product thumbnail.
         */
        fun setCardType2View(
            product: IxmeRioShortformProductData?,
            count: Int,
            productCount: TextView,
            productThumbnail: ImageView
        ) {
            // The badge shows only when there are two or more products and is capped at "99+": 42
            // shows "42" and 150 shows "99+". For 0 or 1 it is INVISIBLE, so it keeps its layout
            // space.
            if (count > 1) {
                productCount.visibility = View.VISIBLE
                val countText = if (count > 99) {
                    "99+"
                } else {
                    count.toString()
                }
                productCount.text = countText
            } else {
                productCount.visibility = View.INVISIBLE
            }

            // Same thumbnail rule as setCardType1View: clear for no product, a fixed drawable for
            // no URL, otherwise load with a center crop.
            if (product == null) {
                productThumbnail.setImageResource(0)
            } else {
                val thumbnailUrl = product.imageUrl

                if (thumbnailUrl == null) {
                    productThumbnail.setImageResource(R.drawable.ic_rect_ffffff)
                } else {
                    listener.requestManager.load(thumbnailUrl)
                        .dontAnimate()
                        .centerCrop()
                        .into(
                            productThumbnail
                        )
                }
            }
        }
    }

    /**
     * Card layout with view count, title, description, brand row and a full first-product block
     * including the brand text. Its parent field resolves the same view id as cardParent.
     */
    inner class CardType1Holder(view: View) : BaseViewHolder(
        view = view,
        cardParent = view.findViewById(R.id.holderShortsCard1VideoParent),
        poster = view.findViewById(
            R.id.holderShortsCard1VideoIxmeRioPoster
        ),
        video = view.findViewById(
            R.id.holderShortsCard1VideoIxmeRioVideo
        )
    ) {

        private val parent: View = view.findViewById(R.id.holderShortsCard1VideoParent)
        private val userCount: TextView = view.findViewById(R.id.holderShortsCard1VideoUserCount)
        private val title: TextView = view.findViewById(R.id.holderShortsCard1VideoTitle)
        private val description: TextView = view.findViewById(R.id.holderShortsCard1VideoDescription)
        private val userParent: View = view.findViewById(R.id.holderShortsCard1VideoUserParent)
        private val userThumbnail: ImageView =
            view.findViewById(R.id.holderShortsCard1VideoUserThumbnail)
        private val userName: TextView = view.findViewById(R.id.holderShortsCard1VideoUserName)
        private val productParent: View = view.findViewById(R.id.holderShortsCard1VideoProductParent)
        private val productThumbnail: ImageView =
            view.findViewById(R.id.holderShortsCard1VideoProductThumbnail)
        private val productBrand: TextView = view.findViewById(R.id.holderShortsCard1VideoProductBrand)
        private val productDescription: TextView =
            view.findViewById(R.id.holderShortsCard1VideoProductDescription)
        private val productDiscount: TextView =
            view.findViewById(R.id.holderShortsCard1VideoProductDiscount)
        private val productPrice: TextView = view.findViewById(R.id.holderShortsCard1VideoProductPrice)

        /**
         * Corner radii are given in dp and converted for the device: 16 for the card and 14 for
         * the brand image.
         */
        init {
            cardParent.setCornerRounded(16.toDp(view.context))
            userThumbnail.setCornerRounded(14.toDp(view.context))
        }

        /**
         * Rebinds every field on each call. A recycled holder gets no stale text because every
         * view is either set or hidden.
         */
        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)

            // View Count
            val viewCount = data.activity?.viewCount ?: 0
            // A missing activity or view count shows as 0, formatted by dot.
            userCount.text = viewCount.dot(itemView.context)

            // Title
            if (data.shortsDetail?.title.isNullOrEmpty()) {
                title.visibility = View.GONE
            } else {
                title.visibility = View.VISIBLE
                title.text = data.shortsDetail?.title?.wordBreak()
            }

            // Description
            if (data.shortsDetail?.description.isNullOrEmpty()) {
                description.visibility = View.GONE
            } else {
                description.visibility = View.VISIBLE
                description.text = data.shortsDetail?.description
            }

            // User
            if (data.shortsDetail?.brand == null) {
                userParent.visibility = View.GONE
            } else {
                userParent.visibility = View.VISIBLE
            }

            val thumbnailUrl = data.shortsDetail?.brand?.imageUrl
            // With no brand image the view is made INVISIBLE, keeping its space, and the
            // placeholder is still loaded so a recycled view drops the old image.
            if (thumbnailUrl.isNullOrEmpty()) {
                userThumbnail.visibility = View.INVISIBLE
                listener.requestManager.load(R.drawable.ic_user_placeholder).dontAnimate()
                    .into(userThumbnail)
            } else {
                userThumbnail.visibility = View.VISIBLE
                listener.requestManager.load(thumbnailUrl)
                    .dontAnimate()
                    .centerCrop()
                    .error(R.drawable.ic_user_placeholder)
                    .into(userThumbnail)
            }

            val userNameText = data.shortsDetail?.brand?.name?.wordBreak()
            // The brand name is shown under the same brand-image check, not under a check of the
            // name itself.
            if (thumbnailUrl.isNullOrEmpty()) {
                userName.visibility = View.INVISIBLE
            } else {
                userName.visibility = View.VISIBLE
                userName.text = userNameText
            }

            // Only the first product is shown, even when the short has several.
            val firstProductData = data.shortsDetail?.products?.firstOrNull()
            setCardType1View(
                firstProductData,
                productParent,
                productBrand,
                productDescription,
                productDiscount,
                productPrice,
                productThumbnail
            )

            // Tapping the card opens the full-screen activity for this short's shortsId and srn;
            // the listener is reset on every bind so it uses the current item.
            parent.setOnClickListener {
                IxmeRioShortformFullTypeActivity.startActivity(it.context, data.shortsId, data.srn)
            }
        }
    }

    /**
     * Card layout that shows only the first product's thumbnail plus a product count badge instead
     * of the product's text block.
     */
    inner class CardType2Holder(view: View) : BaseViewHolder(
        view = view,
        cardParent = view.findViewById(R.id.holderShortsCard2VideoParent),
        poster = view.findViewById(
            R.id.holderShortsCard2VideoIxmeRioPoster
        ),
        video = view.findViewById(
            R.id.holderShortsCard2VideoIxmeRioVideo
        )
    ) {
        private val parent: View = view.findViewById(R.id.holderShortsCard2VideoParent)
        private val userCount: TextView = view.findViewById(R.id.holderShortsCard2VideoUserCount)
        private val title: TextView = view.findViewById(R.id.holderShortsCard2VideoTitle)
        private val description: TextView = view.findViewById(R.id.holderShortsCard2VideoDescription)
        private val userThumbnail: ImageView =
            view.findViewById(R.id.holderShortsCard2VideoUserThumbnail)
        private val userName: TextView = view.findViewById(R.id.holderShortsCard2VideoUserName)
        private val productThumbnail: ImageView =
            view.findViewById(R.id.holderShortsCard2VideoProductThumbnail)
        private val productCount: TextView = view.findViewById(R.id.holderShortsCard2VideoProductCount)

        /**
         * Radii in dp: 16 for the card, 14 for the brand image and 20 for the product thumbnail.
         */
        init {
            cardParent.setCornerRounded(16.toDp(view.context))
            userThumbnail.setCornerRounded(14.toDp(view.context))
            productThumbnail.setCornerRounded(20.toDp(view.context))
        }

        /**
         * Same order as CardType1Holder. The brand image and name use GONE instead of INVISIBLE,
         * so they free their space, and no placeholder is loaded.
         */
        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)

            // View Count
            val viewCount = data.activity?.viewCount ?: 0
            userCount.text = viewCount.dot(itemView.context)

            // Title
            if (data.shortsDetail?.title.isNullOrEmpty()) {
                title.visibility = View.GONE
            } else {
                title.visibility = View.VISIBLE
                title.text = data.shortsDetail?.title?.wordBreak()
            }

            // Description
            if (data.shortsDetail?.description.isNullOrEmpty()) {
                description.visibility = View.GONE
            } else {
                description.visibility = View.VISIBLE
                description.text = data.shortsDetail?.description
            }

            // User
            val thumbnailUrl = data.shortsDetail?.brand?.imageUrl
            if (thumbnailUrl.isNullOrEmpty()) {
                userThumbnail.visibility = View.GONE
            } else {
                userThumbnail.visibility = View.VISIBLE
                listener.requestManager.load(thumbnailUrl)
                    .dontAnimate()
                    .centerCrop()
                    .error(R.drawable.ic_user_placeholder).into(userThumbnail)
            }

            val userNameText = data.shortsDetail?.brand?.name?.wordBreak()
            if (thumbnailUrl.isNullOrEmpty()) {
                userName.visibility = View.GONE
            } else {
                userName.visibility = View.VISIBLE
                userName.text = userNameText
            }

            val firstProductData = data.shortsDetail?.products?.firstOrNull()
            // The badge count comes from shortsDetail.productCount, with 0 when it is missing; the
            // thumbnail still comes from the first product in the list.
            val productCountVal = data.shortsDetail?.productCount ?: 0
            setCardType2View(
                firstProductData,
                productCountVal,
                productCount,
                productThumbnail
            )

            // Opens the full-screen activity for this item; set on every bind so the captured data
            // is the current item.
            parent.setOnClickListener {
                IxmeRioShortformFullTypeActivity.startActivity(it.context, data.shortsId, data.srn)
            }
        }
    }


    /**
     * Horizontal layout with a product block that has no brand text, so setCardType1View receives
     * null for the brand.
     */
    inner class HorizontalType1Holder(view: View) : BaseViewHolder(
        view = view,
        cardParent = view.findViewById(R.id.holderShortsHorizontal1VideoParent),
        poster = view.findViewById(
            R.id.holderShortsHorizontal1VideoIxmeRioPoster
        ),
        video = view.findViewById(
            R.id.holderShortsHorizontal1VideoIxmeRioVideo
        )
    ) {
        private val parent: View = view.findViewById(R.id.holderShortsHorizontal1VideoParent)
        private val userCount: TextView = view.findViewById(R.id.holderShortsHorizontal1VideoUserCount)
        private val title: TextView = view.findViewById(R.id.holderShortsHorizontal1VideoTitle)
        private val userThumbnail: ImageView =
            view.findViewById(R.id.holderShortsHorizontal1VideoUserThumbnail)
        private val userName: TextView = view.findViewById(R.id.holderShortsHorizontal1VideoUserName)
        private val productParent: View =
            view.findViewById(R.id.holderShortsHorizontal1VideoProductParent)
        private val productThumbnail: ImageView =
            view.findViewById(R.id.holderShortsHorizontal1VideoProductThumbnail)
        private val productDescription: TextView =
            view.findViewById(R.id.holderShortsHorizontal1VideoProductDescription)
        private val productDiscount: TextView =
            view.findViewById(R.id.holderShortsHorizontal1VideoProductDiscount)
        private val productPrice: TextView = view.findViewById(R.id.holderShortsHorizontal1VideoProductPrice)

        /**
         * Radii in dp: 12 for the card and 10 for the brand image.
         */
        init {
            cardParent.setCornerRounded(12.toDp(view.context))
            userThumbnail.setCornerRounded(10.toDp(view.context))
        }

        /**
         * An empty title is INVISIBLE rather than GONE, so rows with and without titles keep the
         * same height.
         */
        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)

            userName.typeface

            // View Count
            val viewCount = data.activity?.viewCount ?: 0
            userCount.text = viewCount.dot(itemView.context)

            // Title
            if (data.shortsDetail?.title.isNullOrEmpty()) {
                title.visibility = View.INVISIBLE
            } else {
                title.visibility = View.VISIBLE
                title.text = data.shortsDetail?.title?.wordBreak()
            }

            // User
            val thumbnailUrl = data.shortsDetail?.brand?.imageUrl
            // With no brand image the view stays in place as INVISIBLE and the placeholder is
            // loaded to replace any recycled image.
            if (thumbnailUrl.isNullOrEmpty()) {
                userThumbnail.visibility = View.INVISIBLE
                listener.requestManager.load(R.drawable.ic_user_placeholder).dontAnimate()
                    .into(userThumbnail)
            } else {
                userThumbnail.visibility = View.VISIBLE
                listener.requestManager.load(thumbnailUrl)
                    .dontAnimate()
                    .centerCrop()
                    .error(R.drawable.ic_user_placeholder)
                    .into(userThumbnail)
            }

            val userNameText = data.shortsDetail?.brand?.name?.wordBreak()
            if (thumbnailUrl.isNullOrEmpty()) {
                userName.visibility = View.INVISIBLE
            } else {
                userName.visibility = View.VISIBLE
                userName.text = userNameText
            }

            // Only the first product is shown, and without a brand line.
            val firstProductData = data.shortsDetail?.products?.firstOrNull()
            setCardType1View(
                firstProductData,
                productParent,
                null,
                productDescription,
                productDiscount,
                productPrice,
                productThumbnail
            )
            // Opens the full-screen activity for this short when the row is tapped.
            parent.setOnClickListener {
                IxmeRioShortformFullTypeActivity.startActivity(it.context, data.shortsId, data.srn)
            }
        }
    }

    /**
     * Horizontal layout with the thumbnail-and-count product badge handled by setCardType2View.
     */
    inner class HorizontalType2Holder(view: View) : BaseViewHolder(
        view = view,
        cardParent = view.findViewById(R.id.holderShortsHorizontal2VideoParent),
        poster = view.findViewById(
            R.id.holderShortsHorizontal2VideoIxmeRioPoster
        ),
        video = view.findViewById(
            R.id.holderShortsHorizontal2VideoIxmeRioVideo
        )
    ) {
        private val parent: View = view.findViewById(R.id.holderShortsHorizontal2VideoParent)
        private val userCount: TextView = view.findViewById(R.id.holderShortsHorizontal2VideoUserCount)
        private val title: TextView = view.findViewById(R.id.holderShortsHorizontal2VideoTitle)
        private val userThumbnail: ImageView =
            view.findViewById(R.id.holderShortsHorizontal2VideoUserThumbnail)
        private val userName: TextView = view.findViewById(R.id.holderShortsHorizontal2VideoUserName)
        private val productThumbnail: ImageView =
            view.findViewById(R.id.holderShortsHorizontal2VideoProductThumbnail)
        private val productCount: TextView = view.findViewById(R.id.holderShortsHorizontal2VideoProductCount)

        /**
         * Radii in dp: 12 for the card, 10 for the brand image and 18 for the product thumbnail.
         */
        init {
            cardParent.setCornerRounded(12.toDp(view.context))
            userThumbnail.setCornerRounded(10.toDp(view.context))
            productThumbnail.setCornerRounded(18.toDp(view.context))
        }

        /**
         * Same binding as HorizontalType1Holder up to the product area, which here is only the
         * first product's thumbnail and the count badge.
         */
        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)

            userName.typeface

            // View Count
            val viewCount = data.activity?.viewCount ?: 0
            userCount.text = viewCount.dot(itemView.context)

            // Title
            if (data.shortsDetail?.title.isNullOrEmpty()) {
                title.visibility = View.INVISIBLE
            } else {
                title.visibility = View.VISIBLE
                title.text = data.shortsDetail?.title?.wordBreak()
            }


            // User
            val thumbnailUrl = data.shortsDetail?.brand?.imageUrl
            if (thumbnailUrl.isNullOrEmpty()) {
                userThumbnail.visibility = View.INVISIBLE
                listener.requestManager.load(R.drawable.ic_user_placeholder).dontAnimate()
                    .into(userThumbnail)
            } else {
                userThumbnail.visibility = View.VISIBLE
                listener.requestManager.load(thumbnailUrl)
                    .dontAnimate()
                    .centerCrop()
                    .error(R.drawable.ic_user_placeholder)
                    .into(userThumbnail)
            }

            val userNameText = data.shortsDetail?.brand?.name?.wordBreak()
            if (thumbnailUrl.isNullOrEmpty()) {
                userName.visibility = View.INVISIBLE
            } else {
                userName.visibility = View.VISIBLE
                userName.text = userNameText
            }

            val firstProductData = data.shortsDetail?.products?.firstOrNull()
            // The count falls back to 0 when it is missing, which hides the badge.
            val productCountVal = data.shortsDetail?.productCount ?: 0
            setCardType2View(
                firstProductData,
                productCountVal,
                productCount,
                productThumbnail
            )

            // Opens the full-screen activity for this short when the row is tapped.
            parent.setOnClickListener {
                IxmeRioShortformFullTypeActivity.startActivity(it.context, data.shortsId, data.srn)
            }
        }
    }

    /**
     * Vertical layout that pairs the video with a brandless product block, bound like
     * HorizontalType1Holder.
     */
    inner class VerticalType1Holder(view: View) : BaseViewHolder(
        view = view,
        cardParent = view.findViewById(R.id.holderShortsVertical1VideoParent),
        poster = view.findViewById(
            R.id.holderShortsVertical1VideoIxmeRioPoster
        ),
        video = view.findViewById(
            R.id.holderShortsVertical1VideoIxmeRioVideo
        )
    ) {
        private val parent: View = view.findViewById(R.id.holderShortsVertical1VideoParent)
        private val userCount: TextView = view.findViewById(R.id.holderShortsVertical1VideoUserCount)
        private val title: TextView = view.findViewById(R.id.holderShortsVertical1VideoTitle)
        private val userThumbnail: ImageView =
            view.findViewById(R.id.holderShortsVertical1VideoUserThumbnail)
        private val userName: TextView = view.findViewById(R.id.holderShortsVertical1VideoUserName)
        private val productParent: View = view.findViewById(R.id.holderShortsVertical1VideoProductParent)
        private val productThumbnail: ImageView =
            view.findViewById(R.id.holderShortsVertical1VideoProductThumbnail)
        private val productDescription: TextView =
            view.findViewById(R.id.holderShortsVertical1VideoProductDescription)
        private val productDiscount: TextView =
            view.findViewById(R.id.holderShortsVertical1VideoProductDiscount)
        private val productPrice: TextView = view.findViewById(R.id.holderShortsVertical1VideoProductPrice)

        /**
         * Radii in dp: 12 for the card and 10 for the brand image.
         */
        init {
            cardParent.setCornerRounded(12.toDp(view.context))
            userThumbnail.setCornerRounded(10.toDp(view.context))
        }

        /**
         * Titles hide as INVISIBLE so every row keeps the same height; the brand image and name
         * follow the same image-URL check.
         */
        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)

            // View Count
            val viewCount = data.activity?.viewCount ?: 0
            userCount.text = viewCount.dot(itemView.context)

            // Title
            if (data.shortsDetail?.title.isNullOrEmpty()) {
                title.visibility = View.INVISIBLE
            } else {
                title.visibility = View.VISIBLE
                title.text = data.shortsDetail?.title?.wordBreak()
            }


            // User
            val thumbnailUrl = data.shortsDetail?.brand?.imageUrl
            if (thumbnailUrl.isNullOrEmpty()) {
                userThumbnail.visibility = View.INVISIBLE
                listener.requestManager.load(R.drawable.ic_user_placeholder).dontAnimate()
                    .into(userThumbnail)
            } else {
                userThumbnail.visibility = View.VISIBLE
                listener.requestManager.load(thumbnailUrl)
                    .dontAnimate()
                    .centerCrop()
                    .error(R.drawable.ic_user_placeholder)
                    .into(userThumbnail)
            }

            val userNameText = data.shortsDetail?.brand?.name?.wordBreak()
            if (thumbnailUrl.isNullOrEmpty()) {
                userName.visibility = View.INVISIBLE
            } else {
                userName.visibility = View.VISIBLE
                userName.text = userNameText
            }

            // Passes null for the brand because this layout has no brand text view.
            val firstProductData = data.shortsDetail?.products?.firstOrNull()
            setCardType1View(
                firstProductData,
                productParent,
                null,
                productDescription,
                productDiscount,
                productPrice,
                productThumbnail
            )
            // Opens the full-screen activity for this short when the row is tapped.
            parent.setOnClickListener {
                IxmeRioShortformFullTypeActivity.startActivity(it.context, data.shortsId, data.srn)
            }
        }
    }

    /**
     * Vertical layout with the thumbnail and count product badge, bound like
     * HorizontalType2Holder.
     */
    inner class VerticalType2Holder(view: View) : BaseViewHolder(
        view = view,
        cardParent = view.findViewById(R.id.holderShortsVertical2VideoParent),
        poster = view.findViewById(
            R.id.holderShortsVertical2VideoIxmeRioPoster
        ),
        video = view.findViewById(
            R.id.holderShortsVertical2VideoIxmeRioVideo
        )
    ) {
        private val parent: View = view.findViewById(R.id.holderShortsVertical2VideoParent)
        private val userCount: TextView = view.findViewById(R.id.holderShortsVertical2VideoUserCount)
        private val title: TextView = view.findViewById(R.id.holderShortsVertical2VideoTitle)
        private val userThumbnail: ImageView =
            view.findViewById(R.id.holderShortsVertical2VideoUserThumbnail)
        private val userName: TextView = view.findViewById(R.id.holderShortsVertical2VideoUserName)
        private val productThumbnail: ImageView =
            view.findViewById(R.id.holderShortsVertical2VideoProductThumbnail)
        private val productCount: TextView = view.findViewById(R.id.holderShortsVertical2VideoProductCount)

        /**
         * Radii in dp: 12 for the card, 10 for the brand image and 18 for the product thumbnail.
         */
        init {
            cardParent.setCornerRounded(12.toDp(view.context))
            userThumbnail.setCornerRounded(10.toDp(view.context))
            productThumbnail.setCornerRounded(18.toDp(view.context))
        }

        /**
         * Same field rules as the other vertical holder; only the product area differs.
         */
        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)

            // View Count
            val viewCount = data.activity?.viewCount ?: 0
            userCount.text = viewCount.dot(itemView.context)

            // Title
            if (data.shortsDetail?.title.isNullOrEmpty()) {
                title.visibility = View.INVISIBLE
            } else {
                title.visibility = View.VISIBLE
                title.text = data.shortsDetail?.title?.wordBreak()
            }


            // User
            val thumbnailUrl = data.shortsDetail?.brand?.imageUrl
            if (thumbnailUrl.isNullOrEmpty()) {
                userThumbnail.visibility = View.INVISIBLE
                listener.requestManager.load(R.drawable.ic_user_placeholder).dontAnimate()
                    .into(userThumbnail)
            } else {
                userThumbnail.visibility = View.VISIBLE
                listener.requestManager.load(thumbnailUrl)
                    .dontAnimate()
                    .centerCrop()
                    .error(R.drawable.ic_user_placeholder)
                    .into(userThumbnail)
            }

            val userNameText = data.shortsDetail?.brand?.name?.wordBreak()
            if (thumbnailUrl.isNullOrEmpty()) {
                userName.visibility = View.INVISIBLE
            } else {
                userName.visibility = View.VISIBLE
                userName.text = userNameText
            }

            val firstProductData = data.shortsDetail?.products?.firstOrNull()
            // The badge count falls back to 0 when it is missing, which hides the badge.
            val productCountVal = data.shortsDetail?.productCount ?: 0
            setCardType2View(
                firstProductData,
                productCountVal,
                productCount,
                productThumbnail
            )

            // Opens the full-screen activity for this short when the row is tapped.
            parent.setOnClickListener {
                IxmeRioShortformFullTypeActivity.startActivity(it.context, data.shortsId, data.srn)
            }
        }
    }

    /**
     * The only holder with a web view; it has no text fields of its own, because the loaded detail
     * page draws them.
     */
    inner class FullTypeHolder(view: View) : BaseViewHolder(
        view = view,
        cardParent = view.findViewById(R.id.holderShortsFullVideoParent),
        poster = view.findViewById(R.id.holderShortsFullVideoIxmeRioPoster),
        video = view.findViewById(R.id.holderShortsFullVideoIxmeRioVideo),
        webView = view.findViewById(R.id.holderShortsFullVideoIxmeRioWebView)
    ) {

        /**
         * Loads the detail page for this item into the web view. If there are no cards or no
         * detail URL in the shared config, the web view is cleared so a recycled holder shows no
         * other item's page.
         */
        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)

            val webView = webView ?: return
            if (data.cards?.firstOrNull() == null) {
                webView.clearView()
                return
            }
            val url = IxmeRioNetwork.shortsConfig?.sdk?.detailUrl
            if (url == null) {
                webView.clearView()
                return
            }
            val builder = Uri.parse(url).buildUpon()
            // The short is serialized with Gson and parsed back into a JSONObject so it nests as
            // an object, not a quoted string. org.json drops keys whose value is null, so absent
            // identifiers are left out.
            val payload = JSONObject()
                .put("shorts", JSONObject(Gson().toJson(data)))
                .put("ak", IxmeRioCommon.accessKey)
                .put("userJWT", IxmeRioCommon.userJWT)
                .put("guestUid", IxmeRioCommon.guestUid)
                .put("adId", IxmeRioCommon.adId)
                .put("appVersion", itemView.context.getPackageInfo().versionName)
                .put("sdkVersion", "1.4.3")
                .toString()
            // The whole payload goes in one query parameter, and the URI builder encodes it.
            builder.appendQueryParameter("payload", payload)
            // The referrer is added only when the listener holds one.
            listener.referrerLiveData.value?.let { referrer ->
                builder.appendQueryParameter("referrer", referrer)
            }
            val uri = builder.build()
            webView.loadUrl(uri.toString())
        }
    }

    companion object {
        /**
         * Drives ListAdapter's list diffing when submitList is called.
         */
        private val diffCallback = object : DiffUtil.ItemCallback<IxmeRioShortformData>() {
            override fun areItemsTheSame(
                oldItem: IxmeRioShortformData,
                newItem: IxmeRioShortformData,
            ): Boolean {
                // Two items count as the same only when IxmeRioShortformData's equals says so, so
                // any changed field makes DiffUtil treat the entry as a remove plus an insert.
                return oldItem == newItem
            }

            override fun areContentsTheSame(
                oldItem: IxmeRioShortformData,
                newItem: IxmeRioShortformData,
            ): Boolean {
                return true
            }
        }
    }

    /**
     * Implemented by every holder; the adapter calls it on a full bind with the item at the
     * holder's position.
     */
    interface Binder {
        fun onBind(data: IxmeRioShortformData)
    }

    /**
     * Lets the adapter tell a holder it is being recycled so the holder can release its player.
     */
    interface Recycler {
        fun onRecycled()
    }

    /**
     * Lets the adapter forward window attach and detach so a holder can subscribe and unsubscribe
     * its observers.
     */
    interface ViewDetector {
        fun onViewAttachedToWindow()
        fun onViewDetachedFromWindow()
    }
}
