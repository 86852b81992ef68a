/*
 * Feeds shortform items into a RecyclerView and builds the URLs that web and YouTube views load
 * for each item. Filter values such as hashtags, brands and SKUs are stored through internal
 * setters and read back together through settingData. onCreateViewHolder sends empty items to the
 * empty holder; other items get the custom view type if one is set, otherwise the listener's type.
 * Both loaders build a JSON payload from IxmeRioCommon identity values, UI visibility flags and
 * listener LiveData, then append it and an optional referrer as query parameters. A lifecycle
 * observer registered at construction tracks whether the listener's owner is in the background.
 */
/*
 * Plays a shortform card's video in an ExoPlayer view or a YouTube view over a poster image, and
 * starts or stops playback coroutines as the card's visibility changes. A LiveData of visible
 * adapter positions drives visiblePositionObserver. That observer launches playVideo or
 * showProgress in the owner's lifecycleScope and keeps the Job in playJob or progressBarJob, so
 * later events can cancel it. ExoPlayer state callbacks (PlayerStateListener) report pause, time
 * and loops to the card's web view, apply a pending startPositionMs seek once, and start or stop
 * the duration check. setResizeMode chooses fit or zoom for player and poster from the
 * first normal card's size, the view type and the global resize mode.
 */
/*
 * Binds shortform feed items to RecyclerView holders whose cards play either through a
 * IxmeRioExoPlayer or a IxmeRioShortformYoutubeView. Every playback call on BasePlayerViewHolder
 * switches on the holder's card type and forwards to whichever view matches, falling back to a
 * neutral value when the type is something else or that view is null. The adapter's listener
 * supplies shared state that shapes behaviour: the view type (detail or list), the Wi-Fi-only flag
 * and the event handler. initVideoPlayer must run before playback calls can do anything on a
 * native card, since it prepares the URL list, volume and resize mode.
 */
/*
 * Connects a list of shortform items to a RecyclerView and gives each item view holder a lifecycle
 * tied to window attachment. Holders take their item in onBind. When a holder is attached it
 * subscribes to the listener's and the adapter's LiveData. For YouTube cards it also builds and
 * wires a YouTube view, and it undoes all of this when detached. Because observeForever is not
 * tied to a lifecycle, every observer added on attach must be removed on detach, or detached
 * holders keep receiving updates. releaseVideo reports a zero playback time to the web view and
 * then releases whichever player matches the type found at the last attach.
 */
/*
 * Shows a list of shortform items, with ListAdapter diffing the submitted lists. Each view holder
 * wires many observers that forward data to handler functions, passing the adapter, the holder or
 * the item view as context. Each holder also observes listener.owner's lifecycle to start and
 * release video and to mark its detail page active or inactive. currentSrn and previousSrn belong
 * to the adapter, so every holder shares them, and previousSrn is what each holder reports as the
 * prior shorts when its page becomes active.
 */
/*
 * Adapts a list of short-form video entries into RecyclerView rows, and each row's holder reacts
 * to LiveData streams exposed by the listener rather than only to binding. A holder acts only when
 * its adapterPosition appears in the listener's visible or playable position lists, so keyboard,
 * comment, seek, pause and back-press events reach the one card that is playing. Visibility
 * changes switch a holder's web view between active and inactive, and move its video between
 * playing and poster. Mute state is shared across holders through currentMutedWhenStart, and
 * player setup runs as a cancellable coroutine in the listener owner's lifecycleScope.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.IxmeRioResizeMode
import cloud.ixmerio.sdk.common.extension.appendQueryParameters
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.getPackageInfo
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.extension.setCornerRounded
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkChecker
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.request.IxmeRioShortformTagSearchOperator
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCardData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCardNormalData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCardType
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformProductData
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import kotlin.Pair
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The listener is read when the adapter is built, because its owner's lifecycle gets an observer
 * then, and again on every payload build and view-holder creation.
 */
public class IxmeRioShortformAdapter internal constructor(
    internal val listener: IxmeRioShortformAdapterListener,
    // Sent as eSlSid in the payload; while null, the key is left out of the JSON.
    internal var ixmerioSessionId: String? = null,
) : ListAdapter<IxmeRioShortformData, RecyclerView.ViewHolder>(IxmeRioShortformDiffUtil()) {

    // When set, this overrides listener.type for every non-empty holder created afterwards;
    // holders that already exist keep their type.
    public var customViewType: IxmeRioShortform.ViewType? = null
    public var startPositionMs: Long = 0
    private var hashTags: List<String>? = null
    private var tagSearchOperator: IxmeRioShortformTagSearchOperator? = null
    private var shortsCollectionId: String? = null
    private var brands: List<String>? = null
    private var skus: List<String>? = null
    private var safeAreaData: IxmeRioShortformSafeArea? = null
    private var currentSrn: String? = null
    private var previousSrn: String? = null
    // Applied to the detail web view after each URL load in showWebViewComponent.
    internal var currentMutedWhenStart: Boolean = false
    // Starts false; the observer in init sets it true on ON_STOP and back to false on ON_START.
    private val isBackgroundLiveData = MutableLiveData(false)

    init {
        // Track whether the owner is in the background
        listener.owner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                when (event) {
                    Lifecycle.Event.ON_START -> isBackgroundLiveData.value = false
                    Lifecycle.Event.ON_STOP -> isBackgroundLiveData.value = true
                    else -> Unit
                }
            }
        })
    }

    internal fun setHashTags(hashTags: List<String>?) {
        this.hashTags = hashTags
    }

    internal fun setTagSearchOperator(tagSearchOperator: IxmeRioShortformTagSearchOperator?) {
        this.tagSearchOperator = tagSearchOperator
    }

    internal fun setShortsCollectionId(shortsCollectionId: String?) {
        this.shortsCollectionId = shortsCollectionId
    }

    internal fun setBrand(brands: List<String>?) {
        this.brands = brands
    }

    internal fun setSkus(skus: List<String>?) {
        this.skus = skus
    }

    internal fun setSafeArea(safeArea: IxmeRioShortformSafeArea?) {
        safeAreaData = safeArea
    }

    // A new snapshot of the five filter fields is built on every read; the safe area is not part
    // of it.
    internal val settingData: IxmeRioShortformRequiredSettingData
        get() {
            return IxmeRioShortformRequiredSettingData(
                shortsCollectionId,
                hashTags,
                tagSearchOperator,
                brands,
                skus
            )
        }

    // Each view type maps to one holder class and one layout. attachToRoot is false because
    // RecyclerView adds the item view itself.
    private fun viewHolder(viewType: IxmeRioShortform.ViewType, parent: ViewGroup): RecyclerView.ViewHolder {
        return when (viewType) {
            IxmeRioShortform.ViewType.CARD_TYPE0 -> CardType0HolderPlayer(LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_card_type0_video_ixmerio, parent, false))
            IxmeRioShortform.ViewType.CARD_TYPE1 -> CardType1HolderPlayer(LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_card_type1_video_ixmerio, parent, false))
            IxmeRioShortform.ViewType.CARD_TYPE2 -> CardType2HolderPlayer(LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_card_type2_video_ixmerio, parent, false))
            IxmeRioShortform.ViewType.VERTICAL_TYPE0 -> VerticalType0HolderPlayer(LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_vertical_type0_video_ixmerio, parent, false))
            IxmeRioShortform.ViewType.VERTICAL_TYPE1 -> VerticalType1HolderPlayer(LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_vertical_type1_video_ixmerio, parent, false))
            IxmeRioShortform.ViewType.VERTICAL_TYPE2 -> VerticalType2HolderPlayer(LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_vertical_type2_video_ixmerio, parent, false))
            IxmeRioShortform.ViewType.HORIZONTAL_TYPE0 -> HorizontalType0HolderPlayer(LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_horizontal_type0_video_ixmerio, parent, false))
            IxmeRioShortform.ViewType.HORIZONTAL_TYPE1 -> HorizontalType1HolderPlayer(LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_horizontal_type1_video_ixmerio, parent, false))
            IxmeRioShortform.ViewType.HORIZONTAL_TYPE2 -> HorizontalType2HolderPlayer(LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_horizontal_type2_video_ixmerio, parent, false))
            // FULL: the old full-type feed's page is the full-screen detail holder
            IxmeRioShortform.ViewType.DETAIL_TYPE, IxmeRioShortform.ViewType.FULL -> DetailTypeHolderPlayer(LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_detail_video_ixmerio, parent, false))
            IxmeRioShortform.ViewType.EMPTY -> EmptyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_empty_video_ixmerio, parent, false))
        }
    }

    // A null view is ignored. A missing detail URL clears the view and returns at once. Any
    // exception inside runCatching gives null, which also clears the view; a successful run
    // returns Unit and skips the clear.
    private fun showWebViewComponent(webView: IxmeRioShortformWebView?, data: IxmeRioShortformData, position: Int) {
        webView ?: return
        runCatching {
            val baseUrl = IxmeRioNetwork.shortsConfig?.sdk?.detailUrl ?: run {
                webView.clearView()
                return
            }
            val url = Uri.parse(baseUrl).buildUpon()
                .appendShortformQueryParameter(webView.context, data, position, emptyMap())
                .toString()
            // Only load while attached to a parent
            if (webView.parent != null) {
                webView.loadUrl(url)
            }
            webView.setMuted(currentMutedWhenStart)
        }.getOrNull() ?: webView.clearView()
    }

    private fun showYoutubeComponent(webView: IxmeRioShortformYoutubeView?, data: IxmeRioShortformData, position: Int) {
        webView ?: return
        // Only cards that convert through toYoutube count, and the first one supplies youtubeId.
        // If none convert, the value is null and JSONObject.put drops the key.
        val youtubeCards = data.cards?.mapNotNull { it.toYoutube() }
        runCatching {
            // The return inside run leaves the whole function, since runCatching and run are
            // inline, so the fallback clearView below does not run a second time.
            val baseUrl = IxmeRioNetwork.shortsConfig?.sdk?.youtubeUrl ?: run {
                webView.clearView()
                return
            }
            val url = Uri.parse(baseUrl).buildUpon()
                .appendShortformQueryParameter(
                    webView.context,
                    data,
                    position,
                    mapOf("youtubeId" to youtubeCards?.firstOrNull()?.externalVideoId)
                )
                .toString()
            // Only load while attached to a parent
            if (webView.parent != null) {
                webView.loadUrl(url)
            }
        }.getOrNull() ?: webView.clearView()
    }

    private fun Uri.Builder.appendShortformQueryParameter(
        context: Context,
        data: IxmeRioShortformData,
        position: Int,
        custom: Map<String, Any?>
    ): Uri.Builder {
        // The payload is a single JSON string in one parameter; Uri.Builder percent-encodes it.
        return this.appendQueryParameter("payload", shortformJSONObject(context, data, position, custom).toString())
            .apply {
                // The referrer is added only when present and is cut to its first 1024 characters,
                // so a 3000-character referrer sends only 1024.
                listener.referrerLiveData.value?.let { referrer ->
                    appendQueryParameter("referrer", referrer.take(1024))
                }
            }
    }

    private fun shortformJSONObject(
        context: Context,
        data: IxmeRioShortformData,
        position: Int,
        custom: Map<String, Any?>
    ): JSONObject {
        // JSONObject.put with a null value removes the key, so any identity or UTM value that is
        // unset is absent from the payload rather than sent as null.
        return JSONObject().apply {
            put("ak", IxmeRioCommon.getAccessKey())
            put("userJWT", IxmeRioCommon.getAuthToken())
            put("guestUid", IxmeRioCommon.getGuestUid())
            put("adIdentifier", IxmeRioCommon.getAdIdentifier())
            // The same adIdentifier value is sent under both adIdentifier and gaId.
            put("gaId", IxmeRioCommon.getAdIdentifier())
            put("anonId", IxmeRioCommon.getAnonId())
            put("ceId", IxmeRioCommon.getCeId())
            put("eSlSid", ixmerioSessionId)
            put("utm_source", IxmeRioCommon.getUtmSource())
            put("utm_medium", IxmeRioCommon.getUtmMedium())
            put("utm_campaign", IxmeRioCommon.getUtmCampaign())
            put("utm_content", IxmeRioCommon.getUtmContent())
            // The nested ui object mixes the global detail-type visibility flags with the
            // listener's back-button LiveData. The back button defaults to false while that
            // LiveData has no value.
            put("ui", JSONObject().apply {
                put("bookmark", IxmeRioShortform.visibleDetailTypeData.isBookmarkVisible)
                put("shareButton", IxmeRioShortform.visibleDetailTypeData.isShareButtonVisible)
                put("commentButton", IxmeRioShortform.visibleDetailTypeData.isCommentButtonVisible)
                put("likeButton", IxmeRioShortform.visibleDetailTypeData.isLikeButtonVisible)
                put("backButton", listener.visibleBackButtonLiveData.value ?: false)
            })
            // A negative position such as RecyclerView.NO_POSITION (-1) is sent as index 0.
            put("index", max(position, 0))
            put("startId", listener.shortsCurrentIdLiveData.value)
            put("appVersion", context.getPackageInfo().versionName)
            put("sdkVersion", "1.8.2")
            // Custom fields are written last, so a custom key with the same name as a base key
            // replaces the base value.
            custom.forEach { customField ->
                put(customField.key, customField.value)
            }
        }
    }

    companion object {
        private const val CONST_INITIALIZE_DELAY_DURATION = 500L
        /**
         * DiffUtil first matches old and new rows with areItemsTheSame, then calls
         * areContentsTheSame only on matched pairs to decide whether a row must be rebound.
         */
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<IxmeRioShortformData>() {
            override fun areContentsTheSame(
                oldItem: IxmeRioShortformData,
                newItem: IxmeRioShortformData,
            ): Boolean {
                return oldItem == newItem
            }

            override fun areItemsTheSame(
                oldItem: IxmeRioShortformData,
                newItem: IxmeRioShortformData,
            ): Boolean {
                // Rows count as the same entry when srn matches, even if other fields changed; the
                // equality check above then triggers a rebind for those changes.
                return oldItem.srn == newItem.srn
            }
        }
    }

    // EMPTY is checked first so empty items always get the empty holder, even when a custom type
    // is set.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when {
            viewType == IxmeRioShortform.ViewType.EMPTY.ordinal -> {
                this.viewHolder(IxmeRioShortform.ViewType.EMPTY, parent)
            }
            customViewType != null -> {
                this.viewHolder(customViewType!!, parent)
            }
            else -> {
                this.viewHolder(listener.type, parent)
            }

        }
    }

    // Non-empty items fall back to the base adapter's type, 0 by default, and onCreateViewHolder
    // sends them to the configured type. An item must therefore never be told apart from an empty
    // one by its view type alone if EMPTY's ordinal is also 0.
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)

        val itemViewType = when {
            item.isEmpty -> IxmeRioShortform.ViewType.EMPTY.ordinal
            else -> super.getItemViewType(position)
        }
        return itemViewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }

    /**
     * Starts at -1, which savePreviousSrn's range check rejects, so previousSrn stays null until a
     * valid position is stored here.
     */
    private var lastPlayedPosition = -1


    private fun savePreviousSrn() {
        // Guards against stale positions after the list shrinks, e.g. lastPlayedPosition 5 with
        // itemCount 3 leaves previousSrn unchanged.
        if(lastPlayedPosition in 0 until itemCount){
            this.previousSrn = getItem(lastPlayedPosition).srn
        }
    }

    /**
     * Receives the item a holder should show.
     */
    interface Binder {
        fun onBind(data: IxmeRioShortformData)
    }

    /**
     * Hooks that run when a holder's view enters or leaves the window; attach subscribes and
     * detach unsubscribes.
     */
    interface ViewDetector {
        fun onViewAttachedToWindow()
        fun onViewDetachedFromWindow()
    }

    /**
     * Called when a holder is recycled.
     */
    interface Recycler{
        fun onRecycled()
    }

    // Binding and the attach/detach/recycle hooks are forwarded to the holders' Binder,
    // ViewDetector and Recycler interfaces (as the 003 adapter did); the two-argument
    // onBindViewHolder above is reached only through the payload overload's super call.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(holder, position, payloads)
        if (payloads.isEmpty() && holder is Binder) {
            holder.onBind(getItem(position))
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        (holder as? ViewDetector)?.onViewAttachedToWindow()
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        (holder as? ViewDetector)?.onViewDetachedFromWindow()
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        (holder as? Recycler)?.onRecycled()
    }


    /**
     * Inner class, so holders read adapter state such as ixmerioSessionId and
     * currentMutedWhenStart directly; subclasses supply the player, web view and the two coroutine
     * bodies.
     */
    abstract inner class BaseViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), ViewDetector, Binder, Recycler {

        private val cardParent: View = itemView.findViewById(R.id.cardParent)
        private val poster: ImageView? = itemView.findViewById(R.id.poster)

        /**
         * Shared by the playable-position and pause observers; each cancels it before launching,
         * so only the latest setup or pause runs for this holder.
         */
        private var initVideoPlayerJob: Job? = null
        /**
         * Positions for which the attached callback has fired without a matching detached
         * callback, so each callback fires once per entry or exit.
         */
        private val currentVisiblePositions: MutableList<Int> = mutableListOf()

        abstract val videoUrl: String?

        abstract val webView: IxmeRioShortformWebView?

        abstract val videoView: List<View>


        abstract fun releaseVideo()

        abstract fun setResizeMode()

        abstract fun setVideoMute()

        abstract fun setVideoUnmute()

        protected abstract suspend fun playablePositionObserverCoroutine(adapter: IxmeRioShortformAdapter, data: List<Int>, holder: IxmeRioShortformAdapter.BaseViewHolder)

        protected abstract suspend fun shortsPauseObserverCoroutine(adapter: IxmeRioShortformAdapter, holder: IxmeRioShortformAdapter.BaseViewHolder, data: IxmeRioShortformReceiveSetVideoPause)

        abstract fun seekTo(position: Long)

        // Returns null when the position is not in the current list
        internal fun getItem(position: Int):IxmeRioShortformData?{
            // A position outside the current list, such as NO_POSITION (-1) after the row is
            // removed, makes the list lookup throw; runCatching turns that into null.
            return kotlin.runCatching {
                this@IxmeRioShortformAdapter.getItem(position)
            }.getOrNull()
        }

        private val onBackPressedObserver = Observer<Boolean?> { isPressed ->
            if(isPressed == null) return@Observer
            // Many holders may observe the same back-press stream; only one whose position is
            // playable forwards it to its web view.
            if (listener.playablePositionLiveData.value?.contains(adapterPosition) == true){
                webView?.onBackPressed()
            }
        }

        private val volumeMuteObserver = Observer<Boolean?> { isMuted ->
            if(isMuted == null) return@Observer
            val audio: AudioManager? = itemView.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            // Muted when requested, or when not requested but the music stream volume is 0; with
            // no AudioManager it stays unmuted. E.g. isMuted false and volume 0 gives mute true.
            val mute = if(!isMuted) audio?.let { it.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 }?:false else true
            val item = getItem(adapterPosition) ?: return@Observer
            val data: IxmeRioShortformCardData? = item.cards?.firstOrNull()

            // The card's video URL tags the message: videoUrl for a normal card, externalVideoUrl
            // for a YouTube card, otherwise null.
            webView?.bridgeInterface?.shortsMuteLiveData?.value = IxmeRioShortformReceiveSetVideoMute(
                when {
                    data?.isNormal == true -> data.toNormal()?.videoUrl
                    data?.isYoutube == true -> data.toYoutube()?.externalVideoUrl
                    else -> null
                },
                mute
            )
        }

        private val configurationChangedObserver = Observer<Boolean?> { isChanged ->
            if(isChanged == null) return@Observer
            // Subclasses recompute how the video fits its view after a configuration change.
            setResizeMode()
        }

        private val commentInputHeightObserver = Observer<Int> { keyboardHeight ->
            val position =listener.playablePositionLiveData.value
            // Only the playable card resizes its comment input to match the reported height.
            if (position?.contains(adapterPosition) == true){
                webView?.let {
                    it.setCommentInputHeight(keyboardHeight)
                }
            }
        }

        private val keyboardHeightObserver = Observer<Int> { keyboardHeight ->
            val position =listener.playablePositionLiveData.value
            // Only the playable card shifts its comment list up by the keyboard height.
            if (position?.contains(adapterPosition) == true){
                webView?.let {
                    it.setCommentListMarginBottom(keyboardHeight)
                }
            }

        }
        private val commentObserver = Observer<String> { text ->
            if(text.isEmpty()) return@Observer
            val position =listener.playablePositionLiveData.value
            if (position?.contains(adapterPosition) == true){
                webView?.let {
                    it.sendShortsCommentInputValue(text)
                }
            }

        }

        private val shownCommentInputObserver = Observer<Boolean?> { isShown ->
            if(isShown == null) return@Observer
            val position =listener.playablePositionLiveData.value
            // Only the playable card learns that the native comment input was shown or hidden.
            if (position?.contains(adapterPosition) == true){
                webView?.let {
                    it.onCommentNativeInputShown(isShown)
                }
            }

        }

        private val visiblePositionObserver = Observer<List<Int>?> {
            if (it == null) return@Observer
            // Detail view only: attach and detach callbacks fire on transitions, tracked in
            // currentVisiblePositions.
            if(listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE){
                val data = getItem(adapterPosition) ?: return@Observer
                if (it.contains(adapterPosition)){
                    if (!currentVisiblePositions.contains(adapterPosition)){
                        if(listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE){
                            listener.onShortsAttachedListener(data)
                        }
                        currentVisiblePositions.add(adapterPosition)
                    }
                }else{
                    if (currentVisiblePositions.contains(adapterPosition)){
                        if(listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE){
                            listener.onShortsDetachedListener(data)
                        }
                        currentVisiblePositions.remove(adapterPosition)
                    }
                }
            }

            if (it.contains(adapterPosition)){
                val item = getItem(adapterPosition) ?: return@Observer
                val audio: AudioManager? = itemView.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                // Same rule as the mute observer, but driven by the shared currentMutedWhenStart,
                // so a newly visible card starts with the last chosen mute state.
                val mute = if(!currentMutedWhenStart)audio?.let { it.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 }?:false else true
                val data = item.cards?.firstOrNull()
                webView?.bridgeInterface?.shortsMuteLiveData?.value = IxmeRioShortformReceiveSetVideoMute(
                    when {
                        data?.isNormal == true -> data.toNormal()?.videoUrl
                        data?.isYoutube == true -> data.toYoutube()?.externalVideoUrl
                        else -> null
                    },
                    mute
                )
                // Activation waits until exactly one position is visible, meaning the scroll has
                // settled on this card; while two cards share the screen neither activates.
                if(it.size == 1 ){
                    savePreviousSrn()
                    if(webView?.isInitialized == true){
                        // Checking isActive first keeps repeated emissions from resending the
                        // session and page-active messages; the active message carries the full
                        // list, previousSrn, this srn and the position.
                        if(webView?.isActive == false){
                            webView?.onChangedSessionInfo(ixmerioSessionId)
                            webView?.onShortsDetailPageActive(listener.shortsCurrentListLiveData.value?: listOf(), previousSrn, item.srn, adapterPosition)

                            webView?.isActive = true
                        }
                    }

                }
            }else{

                // The inactive message is sent only for a web view that was initialized and
                // active, but deactivation, releasing the video and showing the poster always
                // happen when off screen.
                if (webView?.isInitialized == true && webView?.isActive == true){
                    val item = getItem(adapterPosition) ?: return@Observer
                    webView?.onShortsDetailPageInactive(item.srn, adapterPosition)

                }
                webView?.isActive = false
                releaseVideo()
                videoView.forEach {
                    it.visibility = View.INVISIBLE
                }
                poster?.visibility = View.VISIBLE

            }
        }



        internal val playablePositionObserver = Observer<List<Int>?> {
            if (it == null) return@Observer
            // Rapid changes to the playable list would otherwise start overlapping player setups
            // for the same holder.
            initVideoPlayerJob?.cancel()
            initVideoPlayerJob = listener.owner.lifecycleScope.launch {
                playablePositionObserverCoroutine(this@IxmeRioShortformAdapter, it, this@BaseViewHolder)
            }

        }

        private val radiusObserver = Observer<Float?> {
            if(it == null) return@Observer
            // Applies the corner radius to the card container whenever a non-null value is
            // emitted.
            cardParent.setCornerRounded(it)
        }



        /**
         * This and the forwarders below skip null and pass the value to the listener without any
         * position check, so every observing holder forwards it.
         */
        private val showCommentInputObserver = Observer<Boolean?> {
            if(it == null) return@Observer
            listener.showCommentInputListener(it)
        }

        private val focusCommentInputObserver = Observer<Boolean?> {
            if(it == null) return@Observer
            listener.focusCommentInputListener(it)
        }

        private val writeCommentObserver = Observer<Boolean?> {
            if(it == null) return@Observer
            listener.writeCommentListener(it)
        }

        private val enableSwipeDownObserver = Observer<Boolean?> {
            if(it == null) return@Observer
            listener.enableSwipeDownListener(it)
        }

        private val shareDataObserver = Observer<Pair<Context, IxmeRioShortformShareData>?> {
            if(it == null) return@Observer
            // The second element may be null, and the listener receives it as is.
            listener.shareDataListener(it.first, it.second)
        }

        private val shareUrlObserver = Observer<Pair<Context,String>?> {
            if(it==null) return@Observer
            listener.shareUrlListener(it.first, it.second)
        }



        private val productDataObserver = Observer<Pair<IxmeRioShortformIdentifier, IxmeRioShortformProductData>?> {
            if(it == null) return@Observer
            listener.productDataListener(it.first, it.second)
        }

        private val onEventDataObserver = Observer<IxmeRioShortformOnEventData?> { data ->
            if(data == null) return@Observer
            listener.onEventDataListener(data)
        }

        private val bannerDataObserver = Observer<Pair<IxmeRioShortformIdentifier, String?>?> {
            if(it == null) return@Observer
            listener.bannerDataListener(it.first, it.second ?: return@Observer)
        }

        private val shortsSeekToObserver = Observer<IxmeRioShortformReceiveSetVideoSeekTime?> {
            if(it == null) return@Observer
            // Seeks only if the row still maps to a list entry and its position is playable.
            if (getItem(adapterPosition) == null) return@Observer
            val position =listener.playablePositionLiveData.value

            if (position?.contains(adapterPosition) == true){
                // The time is scaled by 1000 and truncated, e.g. 2.5 becomes 2500.
                seekTo((it.seekTime*1000).toLong())
            }

        }

        private val shortsMuteObserver = Observer<IxmeRioShortformReceiveSetVideoMute?> {
            if(it == null) return@Observer
            val data = getItem(adapterPosition) ?: return@Observer
            // Written before the player is changed so the next card that becomes visible starts in
            // this mute state.
            currentMutedWhenStart = it.mute
            webView?.setMuted(it.mute)
            when(it.mute){
                true ->{
                    setVideoMute()
                }
                false ->{
                    setVideoUnmute()
                }

            }
            // Reports the applied state back to the web view with the entry's srn and this
            // holder's videoUrl.
            webView?.onVideoMuted(IxmeRioShortformMessageOnVideoMuted(data.srn,
                videoUrl, it.mute))
        }

        private val shortsPauseObserver = Observer<IxmeRioShortformReceiveSetVideoPause?> {
            if(it==null)return@Observer
            if (getItem(adapterPosition) == null) return@Observer
            val position =listener.playablePositionLiveData.value

            if (position?.contains(adapterPosition) == true){
                // A pause cancels any pending player setup for this holder, and a later playable
                // change cancels a pending pause the same way.
                initVideoPlayerJob?.cancel()

                initVideoPlayerJob = listener.owner.lifecycleScope.launch {
                    shortsPauseObserverCoroutine(this@IxmeRioShortformAdapter, this@BaseViewHolder, it)
                }
            }
        }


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
        private val attachedToWindowObserver = Observer<Boolean?> {
            if (it == null) return@Observer
            attachedTask()
        }

        private val detachedToWindowObserver = Observer<Boolean?> {
            if (it == null) return@Observer
            detachedTask()
        }

        internal val currentVideoUrls = arrayListOf<String>()
        /**
         * Added to listener.owner's lifecycle while the holder is attached, so every attached
         * holder reacts to the owner's lifecycle events.
         */
        private val ownerLifecycleObserver =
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
                        // up and playing the video of a playable holder, so play state rests on
                        // current positions rather than waiting for the next LiveData change.
                        Lifecycle.Event.ON_START -> {
                            playablePositionObserver.onChanged(listener.playablePositionLiveData.value)
                            if (listener.playablePositionLiveData.value?.contains(adapterPosition) == true) {
                                initVideoPlayer()
                                playVideo()
                            }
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

        private var checkedVideoDurationJob: Job? = null

        abstract val currentPosition: Double

        abstract val duration: Double

        abstract fun isPlaying(): Boolean

        abstract fun playVideo()

        abstract fun pauseVideo()

        abstract fun initVideoPlayer()

        /**
         * Subscribes this holder to its page's bridge events and to the listener's streams while
         * its view is attached; onViewDetachedFromWindow removes the same observers.
         */
        override fun onViewAttachedToWindow() {
            webView?.bridgeInterface?.let { bridge ->
                bridge.clientInitializedLiveData.observeForever(clientInitializedObserver)
                bridge.shortsInitializedLiveData.observeForever(shortsInitializedObserver)
                bridge.shortsRemovedLiveData.observeForever(shortsRemovedObserver)
                bridge.shortsPauseLiveData.observeForever(shortsPauseObserver)
                bridge.shortsMuteLiveData.observeForever(shortsMuteObserver)
                bridge.shortsSeekToLiveData.observeForever(shortsSeekToObserver)
                bridge.enableSwipeDownLiveData.observeForever(enableSwipeDownObserver)
                bridge.showCommentInputLiveData.observeForever(showCommentInputObserver)
                bridge.focusCommentInputLiveData.observeForever(focusCommentInputObserver)
                bridge.writeCommentLiveData.observeForever(writeCommentObserver)
                bridge.productDataLiveData.observeForever(productDataObserver)
                bridge.bannerDataLiveData.observeForever(bannerDataObserver)
                bridge.onEventLiveData.observeForever(onEventDataObserver)
                bridge.shareDataLiveData.observeForever(shareDataObserver)
                bridge.shareUrlLiveData.observeForever(shareUrlObserver)
            }
            listener.radiusLiveData.observeForever(radiusObserver)
            listener.playablePositionLiveData.observeForever(playablePositionObserver)
            listener.visiblePositionLiveData.observeForever(visiblePositionObserver)
            listener.commentLiveData.observeForever(commentObserver)
            listener.shownCommentInputLiveData.observeForever(shownCommentInputObserver)
            listener.keyboardHeightLiveData.observeForever(keyboardHeightObserver)
            listener.commentInputHeightLiveData.observeForever(commentInputHeightObserver)
            listener.configurationChangedLiveData.observeForever(configurationChangedObserver)
            listener.volumeMuteLiveData.observeForever(volumeMuteObserver)
            listener.onBackPressedLiveData.observeForever(onBackPressedObserver)
            listener.attachedToWindowLiveData.observeForever(attachedToWindowObserver)
            listener.detachedToWindowLiveData.observeForever(detachedToWindowObserver)
            listener.owner.lifecycle.addObserver(ownerLifecycleObserver)
            attachedTask()
        }

        override fun onViewDetachedFromWindow() {
            webView?.bridgeInterface?.let { bridge ->
                bridge.clientInitializedLiveData.removeObserver(clientInitializedObserver)
                bridge.shortsInitializedLiveData.removeObserver(shortsInitializedObserver)
                bridge.shortsRemovedLiveData.removeObserver(shortsRemovedObserver)
                bridge.shortsPauseLiveData.removeObserver(shortsPauseObserver)
                bridge.shortsMuteLiveData.removeObserver(shortsMuteObserver)
                bridge.shortsSeekToLiveData.removeObserver(shortsSeekToObserver)
                bridge.enableSwipeDownLiveData.removeObserver(enableSwipeDownObserver)
                bridge.showCommentInputLiveData.removeObserver(showCommentInputObserver)
                bridge.focusCommentInputLiveData.removeObserver(focusCommentInputObserver)
                bridge.writeCommentLiveData.removeObserver(writeCommentObserver)
                bridge.productDataLiveData.removeObserver(productDataObserver)
                bridge.bannerDataLiveData.removeObserver(bannerDataObserver)
                bridge.onEventLiveData.removeObserver(onEventDataObserver)
                bridge.shareDataLiveData.removeObserver(shareDataObserver)
                bridge.shareUrlLiveData.removeObserver(shareUrlObserver)
            }
            listener.radiusLiveData.removeObserver(radiusObserver)
            listener.playablePositionLiveData.removeObserver(playablePositionObserver)
            listener.visiblePositionLiveData.removeObserver(visiblePositionObserver)
            listener.commentLiveData.removeObserver(commentObserver)
            listener.shownCommentInputLiveData.removeObserver(shownCommentInputObserver)
            listener.keyboardHeightLiveData.removeObserver(keyboardHeightObserver)
            listener.commentInputHeightLiveData.removeObserver(commentInputHeightObserver)
            listener.configurationChangedLiveData.removeObserver(configurationChangedObserver)
            listener.volumeMuteLiveData.removeObserver(volumeMuteObserver)
            listener.onBackPressedLiveData.removeObserver(onBackPressedObserver)
            listener.attachedToWindowLiveData.removeObserver(attachedToWindowObserver)
            listener.detachedToWindowLiveData.removeObserver(detachedToWindowObserver)
            listener.owner.lifecycle.removeObserver(ownerLifecycleObserver)
            detachWebViewComponent()
            detachedTask()
        }

        override fun onRecycled() {
            releaseVideo()
        }

        /**
         * Sends the current time at once, then every 300 ms while playing (as the 003 holders'
         * checkVideoDuration did); holders without a web view send nothing.
         */
        fun startCheckedVideoDuration() {
            webView ?: return
            val item = getItem(adapterPosition) ?: return
            checkedVideoDurationJob?.cancel()
            checkedVideoDurationJob = listener.owner.lifecycleScope.launch {
                while (true) {
                    webView?.onVideoTimeUpdated(IxmeRioShortformMessageOnVideoTimeUpdated(item.srn, videoUrl, currentPosition / 1000))
                    delay(300)
                }
            }
        }

        fun cancelCheckedVideoDuration() {
            checkedVideoDurationJob?.cancel()
        }
    }

    // poster and youtubeParent are non-null, so every holder layout must contain those ids or
    // construction fails; playerView and progressBar may be absent and stay null.
    public abstract inner class BasePlayerViewHolder(view: View) : BaseViewHolder(view) {
        val poster: ImageView = view.findViewById(R.id.poster)
        val playerView: IxmeRioExoPlayer? = view.findViewById(R.id.player_view)
        private val youtubeParent: ViewGroup = view.findViewById(R.id.youtube_parent)
        val progressBar: View? = view.findViewById(R.id.progress_bar)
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
                    if (youtubeView?.isInit == false) {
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
                        youtubeView?.posterVisibility = View.VISIBLE
                    }
                    playJob?.cancel()
                }
            } else {
                // Non-YouTube cards cancel any play job on every emission and only launch the
                // progress coroutine, and progressBarJob is not cancelled here.
                playJob?.cancel()
                if (it.size == 1 && it.contains(adapterPosition)) { //보이는 카드 중에 내가 보이는 경우
                    progressBarJob = listener.owner.lifecycleScope.launch {
                        showProgressIfStalled(this@BasePlayerViewHolder)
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
                    videoUrl = youtubeView?.videoUrl,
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
        /**
         * Registered on the player only in the first-time setup branch of initVideoPlayer.
         */
        private val exoPlayerListener = PlayerStateListener(this, this@IxmeRioShortformAdapter, itemView)

        /**
         * For native cards, only cards where toNormal gives non-null are kept, and the player's
         * current media item index picks among them. For example, index 1 returns the second
         * remaining card's videoUrl, and an index past the end returns null.
         */
        override val videoUrl: String? get() {
            when(type) {
                IxmeRioShortformCardType.NORMAL -> {
                    if (playerView == null) return null

                    val data = getItem(this.adapterPosition) ?: return null

                    val cards = data.cards?.map { it.toNormal() }?.filterNotNull()

                    return cards?.getOrNull(playerView?.getCurrentMediaItemIndex() ?: 0)?.videoUrl
                }

                IxmeRioShortformCardType.YOUTUBE -> {
                    youtubeView?: return null
                    return youtubeView!!.videoUrl
                }
                else -> {}
            }
            return null
        }
        /**
         * Returns 0.0 when there is no matching view, so callers cannot tell "not ready" from "at
         * the start".
         */
        override val currentPosition: Double get() {
            when(type) {
                IxmeRioShortformCardType.NORMAL -> {
                    playerView?: return 0.0
                    return playerView!!.getCurrentPosition().toDouble()
                }

                IxmeRioShortformCardType.YOUTUBE -> {
                    youtubeView?: return 0.0
                    return youtubeView!!.currentTime.toDouble()

                }
                else -> {}
            }
            return 0.0
        }

        /**
         * Same fallback as getCurrentPosition: 0.0 for an unknown type or an absent view.
         */
        override val duration: Double get() {
            when(type) {
                IxmeRioShortformCardType.NORMAL -> {
                    playerView?: return 0.0
                    return playerView!!.getDuration().toDouble()
                }

                IxmeRioShortformCardType.YOUTUBE -> {
                    youtubeView?: return 0.0
                    return youtubeView!!.duration.toDouble()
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
                    return youtubeView!!.isPlaying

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
            listener.handler.onEvent(itemView.context, webView, "VIDEO_MUTED", IxmeRioShortformMessageShortsInNative(data, position).toMap())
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
            listener.handler.onEvent(itemView.context, webView, "VIDEO_UNMUTED", IxmeRioShortformMessageShortsInNative(data, position).toMap())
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
                        webView?.onVideoTimeUpdated(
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
                            playerView!!.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
                        } else {
                            playerView!!.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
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


        /**
         * Returns an empty list when playerView is null.
         */
        override val videoView: List<View> get() {
            return listOfNotNull(
                playerView
            )
        }



        
        override fun onBind(data: IxmeRioShortformData) {
            // The qualifier is needed because the parameter named data shadows the property.
            this@BasePlayerViewHolder.data = data
        }

        override fun onViewAttachedToWindow() {
            // The base attach work runs before this holder's subscriptions.
            super.onViewAttachedToWindow()

            // The same instances must be passed to removeObserver in onViewDetachedFromWindow.
            listener.visiblePositionLiveData.observeForever(visiblePositionObserver)
            isBackgroundLiveData.observeForever(isBackgroundObserver)

            (data?: getItem(layoutPosition))?.let { item ->

                type = item.cards?.firstOrNull()?.playerType
                // Runs after type is set for this item.
                setResizeMode()

                // Only YouTube cards get extra setup here; NORMAL cards do nothing further in this
                // method.
                if(type == IxmeRioShortformCardType.YOUTUBE){
                    // A first card that does not convert to YouTube data skips all YouTube setup.
                    item.cards?.firstOrNull()?.toYoutube()?.let { data ->
                        if(youtubeParent.indexOfChild(youtubeView) < 0){
                            youtubeView = IxmeRioShortformYoutubeView(itemView.context).apply {
                                layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                            }
                            youtubeParent.addView(youtubeView)
                        }



                        showYoutubeComponent(youtubeView,item,adapterPosition)
                        youtubeView?.setData(item.srn,data)
                        youtubeView?.setPoster(listener.requestManager,data.externalVideoThumbnail)
                        // On initialization the current playable positions are pushed to the
                        // observer at once, so the view acts on them without waiting for the next
                        // change.
                        youtubeView?.setOnInitializeListener {
                            initVideoPlayer()
                            listener.videoInitializedListener(item)

                            playablePositionObserver.onChanged(
                                listener.playablePositionLiveData.value
                            )

                        }
                        // The duration arrives in milliseconds and is sent in seconds; 15000
                        // becomes 15.0.
                        youtubeView?.setOnDurationListener { duration ->
                            webView?.onVideoDurationChanged(
                                IxmeRioShortformMessageOnVideoDurationChanged(
                                    item.srn,
                                    videoUrl,
                                    (duration.toDouble() / 1000)
                                )
                            )
                        }
                        // The end of a YouTube video is reported to the web view as a loop.
                        youtubeView?.setOnEndedListener {
                            webView?.onVideoLooped(IxmeRioShortformMessageOnVideoLooped(item.srn,youtubeView?.videoUrl))
                        }
                        youtubeView?.setOnPlayingListener {
                            onPlayingChanged(this@IxmeRioShortformAdapter,this,item,it)
                        }
                        // Player errors are wrapped as FAILED_PLAYER before they reach the
                        // listener.
                        youtubeView?.setOnErrorListener {
                            listener.videoErrorListener.invoke(IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_PLAYER,it))
                        }
                    }
                }
            }


        }

        override fun onViewDetachedFromWindow() {
            super.onViewDetachedFromWindow()
            playJob?.cancel()
            progressBarJob?.cancel()
            // Hides any spinner left visible because its job was cancelled.
            progressBar?.visibility = View.GONE
            listener.visiblePositionLiveData.removeObserver(visiblePositionObserver)
            isBackgroundLiveData.removeObserver(isBackgroundObserver)

            // Destroying and removing the view means the next attach builds a new one.
            youtubeView?.destroy()
            if(youtubeParent.indexOfChild(youtubeView) >= 0){
                youtubeParent.removeView(youtubeView)
            }
        }

        // Reports a playback time of 0 to the web view, then releases the active player.
        override fun releaseVideo() {
            // Reads the item at the current adapter position rather than the stored data.
            val data = getItem(adapterPosition)
            val urls = data?.cards?.mapNotNull { it.toNormal() }
        
            // If type was never set, neither branch runs and nothing is reported.
            if(type == IxmeRioShortformCardType.NORMAL){
                // Without a player nothing is reported.
                val player = playerView?:return
                // The URL comes from the NORMAL card at the player's current media index; with two
                // such cards, index 1 gives the second card's URL, and an index past the end gives
                // a null URL.
                webView?.onVideoTimeUpdated(IxmeRioShortformMessageOnVideoTimeUpdated(data?.srn,urls?.getOrNull(player.getCurrentMediaItemIndex())?.videoUrl,0.0))
                player.clearListener()
                player.releasePlayer()
            }
            else if(type == IxmeRioShortformCardType.YOUTUBE){
                val youtubeView = youtubeView?:return
                webView?.onVideoTimeUpdated(IxmeRioShortformMessageOnVideoTimeUpdated(data?.srn,youtubeView.videoUrl,0.0))
                // Playback is rewound to the start before the YouTube view is released.
                youtubeView.seekTo(0)
                youtubeView.release()
            }
        }

        /**
         * Loads the item's detail page into the holder's web view once its player is ready.
         */
        fun initWebViewComponent() {
            val item = getItem(adapterPosition) ?: return
            showWebViewComponent(webView, item, adapterPosition)
        }

        // The holder that is playable sets up its player and plays; the others pause (as the
        // 003 holders' playable-position observer did).
        override suspend fun playablePositionObserverCoroutine(adapter: IxmeRioShortformAdapter, data: List<Int>, holder: IxmeRioShortformAdapter.BaseViewHolder) {
            if (data.contains(adapterPosition)) {
                initVideoPlayer()
                playVideo()
            } else {
                pauseVideo()
            }
        }

        override suspend fun shortsPauseObserverCoroutine(adapter: IxmeRioShortformAdapter, holder: IxmeRioShortformAdapter.BaseViewHolder, data: IxmeRioShortformReceiveSetVideoPause) {
            initVideoPlayer()
            if (data.pause) pauseVideo() else playVideo()
        }
    }


    /**
     * The list holders (card, vertical and horizontal views, types 0 to 2): poster, player and
     * YouTube parent come from BasePlayerViewHolder; the title is shown, and a tap reports the
     * click and opens the full-screen feed at this card with the view's filters.
     */
    abstract inner class ListTypeHolderPlayer(view: View) : BasePlayerViewHolder(view) {
        private val title: TextView? = view.findViewById(R.id.title)
        override val webView: IxmeRioShortformWebView? = null

        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)
            title?.text = data.shortsDetail?.title
            itemView.setOnClickListener {
                listener.onClickListener(data, adapterPosition, ixmerioSessionId ?: "")
                val setting = settingData
                IxmeRioShortform.play(
                    it.context,
                    IxmeRioShortformCollectionData(
                        shortsId = data.shortsId,
                        shortsCollectionId = setting.shortsCollectionId,
                        tags = setting.tags,
                        tagSearchOperator = setting.tagSearchOperator,
                        brands = setting.brands,
                        skus = setting.skus,
                        referrer = listener.referrerLiveData.value
                    ),
                    handler = listener.handler
                )
            }
        }
    }

    inner class CardType0HolderPlayer(view: View) : ListTypeHolderPlayer(view)
    inner class CardType1HolderPlayer(view: View) : ListTypeHolderPlayer(view)
    inner class CardType2HolderPlayer(view: View) : ListTypeHolderPlayer(view)
    inner class VerticalType0HolderPlayer(view: View) : ListTypeHolderPlayer(view)
    inner class VerticalType1HolderPlayer(view: View) : ListTypeHolderPlayer(view)
    inner class VerticalType2HolderPlayer(view: View) : ListTypeHolderPlayer(view)
    inner class HorizontalType0HolderPlayer(view: View) : ListTypeHolderPlayer(view)
    inner class HorizontalType1HolderPlayer(view: View) : ListTypeHolderPlayer(view)
    inner class HorizontalType2HolderPlayer(view: View) : ListTypeHolderPlayer(view)

    /**
     * The full-screen feed's holder: its web view carries the detail page over the player.
     */
    inner class DetailTypeHolderPlayer(view: View) : BasePlayerViewHolder(view) {
        override val webView: IxmeRioShortformWebView? = view.findViewById(R.id.holderShortsFullVideoIxmeRioWebView)
    }

    /**
     * Holder for an item whose shortsType is empty: it shows the empty layout only.
     */
    inner class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
