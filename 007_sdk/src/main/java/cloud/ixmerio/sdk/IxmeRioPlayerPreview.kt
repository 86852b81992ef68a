/*
 * Shows a campaign preview as a ConstraintLayout that holds a video player, a landing web view and
 * a background web view. prepare() and start() load a landing URL into the web view and, at the
 * same time, fetch the preview stream off the main thread, then prepare and play that stream. Web
 * view callbacks flow back into this view: stream URL, aspect ratio, poster image, campaign
 * metadata and close. Those callbacks and the fetch share previewStreamUrl, campaignKey and
 * campaignConfig, and campaignConfig is sent with every event trace. An access key and a campaign
 * key must be set before prepare() or start(), which throw otherwise; release() unhooks the
 * lifecycle observer, releases the player and then removes this view from its parent.
 */
package cloud.ixmerio.sdk

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.provider.Settings
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.FloatRange
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioBasePreview
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.IxmeRioCommonNetwork
import cloud.ixmerio.sdk.common.IxmeRioResizeMode
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.appendQueryParameters
import cloud.ixmerio.sdk.common.extension.setCornerRounded
import cloud.ixmerio.sdk.common.extension.throttleFirst
import cloud.ixmerio.sdk.common.utils.IxmeRioVolumeObserver
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.IxmeRioEvent
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerCampaignEventTraceInfo
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerEventTraceRequest
import cloud.ixmerio.sdk.ui.IxmeRioPlayerBackgroundWebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@Keep
class IxmeRioPlayerPreview : ConstraintLayout {
    /**
     * View.inflate with a non-null root attaches the layout to this view and returns the root, so
     * `view` is this layout itself. Reading any of the lazy lookups below triggers that inflation
     * first.
     */
    private val view : View by lazy { inflate(context, R.layout.view_player_preview_ixmerio, this) }

    private val previewParent: ConstraintLayout by lazy { view.findViewById(R.id.viewPreviewIxmerioPreviewParent) }
    private val backgroundWebViewParent: ViewGroup by lazy { view.findViewById(R.id.viewPreviewIxmerioBackgroundWebViewParent) }
    internal val playerView: IxmeRioExoPlayer by lazy { view.findViewById(R.id.viewPreviewIxmerioPlayerView) }
    internal val errorImageView: ImageView by lazy { view.findViewById(R.id.viewPreviewIxmerioErrorImage) }
    private val webViewParent: ViewGroup by lazy { view.findViewById(R.id.viewPreviewIxmerioPlayerWebViewParent) }
    private val transitionImageView: ImageView by lazy { view.findViewById(R.id.viewPreviewIxmerioTransitionImageView) }
    internal val backgroundTopDim: View by lazy { view.findViewById(R.id.viewPreviewIxmerioBackgroundTopDim) }
    internal val closeButton: ImageView by lazy { view.findViewById(R.id.viewPreviewIxmerioCloseButton) }
    /**
     * A random UUID made once per preview, on first access. prepare() sends it with the
     * PREVIEW_SHOW trace, so every event from one preview shares the same session id.
     */
    val ixmerioSessionId : String by lazy { UUID.randomUUID().toString() }

    /**
     * Holds the preview and its web view only through weak references, so the web view's listener
     * does not keep either of them alive. Each callback returns quietly once the preview has been
     * collected.
     */
    private class WebViewListener(owner: IxmeRioPlayerPreview, webView: IxmeRioPlayerPreviewWebView) : IxmeRioPlayerPreviewWebView.Listener() {
        /**
         * Shorthand that lets the callbacks below write owner.value and webView.value in place of
         * calling get().
         */
        private val <T> WeakReference<T>.value: T? get() = get()

        private val owner : WeakReference<IxmeRioPlayerPreview> = WeakReference(owner)
        private val webView : WeakReference<IxmeRioPlayerPreviewWebView> = WeakReference(webView)
        /**
         * Built from the same preview and web view. onWebViewPageFinished installs it as the web
         * view's touch listener for a short window.
         */
        private var spyWebTouchEvent = SpyWebTouchEvent(owner, webView)
        /**
         * Holds the pending job that removes the spy touch listener, so a second page finish can
         * cancel the first removal.
         */
        private var removeSpyWebTouchEventJob: Job? = null

        override fun onWebViewLoadingProgressChanged(progress: Int) {
            debugIxmeRioLog("loading=$progress%")
        }

        override fun onWebViewPageFinished() {
            debugIxmeRioLog("Preview landing finished")
            val webView = webView.value ?: return
            // Cancelling the previous removal and starting a new one restarts the one-second
            // window on each page finish, rather than letting an older job remove the listener
            // early. When the context is not a LifecycleOwner the job is null and the spy listener
            // stays installed.
            removeSpyWebTouchEventJob?.cancel()
            removeSpyWebTouchEventJob = (owner.value?.context as? LifecycleOwner)?.lifecycleScope?.launch {
                delay(1000)
                webView.setOnTouchListener(null)
            }
            // Installed after the delayed removal has been launched. The removal only runs once
            // the 1000 ms delay has passed, so the spy listener is active for that window.
            webView.setOnTouchListener(spyWebTouchEvent)
        }

        override fun videoInitialized() {
            debugIxmeRioLog("Preview VideoInitialized")
        }

        override fun onPosterImage(url: String?) {
            debugIxmeRioLog("posterImage url = $url")
            // Null or empty poster URLs are ignored. Otherwise the background shows the image, and
            // the top dim is visible only while the close button is enabled.
            if (url.isNullOrEmpty()) return
            owner.value?.backgroundWebView?.setImage(url)
            owner.value?.let {
                if (it.canUseCloseButton) {
                    it.backgroundTopDim.visibility = View.VISIBLE
                } else {
                    it.backgroundTopDim.visibility = View.GONE
                }
            }
        }

        /**
         * A null URL stops and hides the player and clears previewStreamUrl. Sending the same URL
         * again returns early so playback is not restarted. previewStreamUrl keeps the raw URL,
         * without the player header parameters appended to mUrl, which keeps this comparison
         * working.
         */
        override fun setLiveStreamUrl(url: String?) {
            debugIxmeRioLog("liveStreamUrl = $url")
            val owner = owner.value ?: return
            if (url == null) {
                owner.previewStreamUrl = null
                owner.playerView.stopVideo()
                owner.playerView.visibility = View.GONE
                return
            }
            if (owner.previewStreamUrl == url) return
            // If appending the player header yields null, nothing is prepared and previewStreamUrl
            // keeps its old value. Unlike prepareVideo(), no preview=1 parameter is added here.
            val mUrl = url.appendQueryParameters(IxmeRioCommonNetwork.playerHeader)?: run {
                return
            }
            owner.playerView.prepareVideo(mUrl)
            owner.previewStreamUrl = url
            owner.playerView.playVideo()
            owner.playerView.visibility = View.VISIBLE
        }

        /**
         * Both queries report false once the preview is gone, so the web page sees a stopped,
         * unmuted player.
         */
        override fun isPlaying(): Boolean {
            return owner.value?.isPlaying() ?: false
        }

        override fun isMuted(): Boolean {
            return owner.value?.isMuted() ?: false
        }

        override fun playVideoByWeb() {
            val owner = owner.value ?: return
            owner.play()
        }

        override fun play() {
            owner.value?.play()
        }

        override fun pause() {
            owner.value?.pause()
        }

        /**
         * release() starts the player release and the eventual removal from the parent, and the
         * close step then runs in the lifecycle scope. Cancelling the old refreshJob first keeps a
         * single close job running. Without a LifecycleOwner context, only the release happens.
         */
        override fun close() {
            owner.value?.let {
                it.release()
                it.refreshJob?.cancel()
                it.refreshJob = (it.context as? LifecycleOwner)?.lifecycleScope?.launch {
                    IxmeRioPlayerPreviewClose(it)()
                }
            }
        }

        /**
         * The campaign is forwarded only when a listener is set and the campaign is non-null. The
         * `?: return` inside the argument exits the callback before invoke is called.
         */
        override fun onCampaign(campaign: IxmeRioPlayerCampaign?) {
            if (owner.value?.onCampaignListener == null) return
            owner.value?.onCampaignListener?.invoke(campaign ?: return)
        }

        override fun onBrand(brand: IxmeRioPlayerBrand?) {
            if (owner.value?.onBrandListener == null ) return
            owner.value?.onBrandListener?.invoke(brand ?: return)
        }

        /**
         * Writes the ratio string, e.g. "16:9", into the ConstraintLayout dimensionRatio of
         * previewParent. Reassigning layoutParams makes the new ratio take effect. The callback
         * returns without notifying the listener if the parent's params are not
         * ConstraintLayout.LayoutParams.
         */
        override fun onAspectRatio(ratio: String) {
            owner.value?.let {
                val layoutParams = it.previewParent.layoutParams as? ConstraintLayout.LayoutParams ?: return
                layoutParams.dimensionRatio = ratio
                it.previewParent.layoutParams = layoutParams
                it.onDimensionRatioListener?.onRatio(ratio)
            }
        }

        /**
         * Copies only campaignId and liveStreamEdgeType into campaignConfig; activityType comes
         * from the fetch response or onChangedActivityType. sendEventTrace reads all three.
         */
        override fun onCampaignMetaData(data: IxmeRioPlayerCampaignConfig) {
            owner.value?.let {
                it.campaignConfig.campaignId = data.campaignId
                it.campaignConfig.liveStreamEdgeType = data.liveStreamEdgeType
            }
        }

        override fun completeConfiguration(isSuccess: Boolean) {
            debugIxmeRioLog("completeConfiguration=$isSuccess")
        }

        override fun error(error: IxmeRioCommonError) {
            debugIxmeRioLog("onError error=$error")
        }

        /**
         * Replaces campaignKey, so a later prepare() or start() without arguments loads the
         * redirected campaign.
         */
        override fun willRedirectCampaign(campaignKey: String) {
            owner.value?.let {
                it.campaignKey = campaignKey
            }
        }

        override fun onChangedActivityType(activityType: String) {
            owner.value?.campaignConfig?.activityType = activityType
        }
    }

    /**
     * Created in onPreviewAttachedToWindow, destroyed and removed in onPreviewDetachedFromWindow.
     * The field still points at the destroyed instance until the next attach replaces it.
     */
    private var webView : IxmeRioPlayerPreviewWebView? = null

    private var backgroundWebView : IxmeRioPlayerBackgroundWebView? = null

    /**
     * Exposes the image view that carries the transition name set in init(); getCurrentBitmap()
     * puts the current video frame into it.
     */
    val transitionView : View get() = transitionImageView

    /**
     * Gets campaignId and activityType from the stream fetch and from web view callbacks. Every
     * sendEventTrace call copies its current values into the request.
     */
    internal var campaignConfig: IxmeRioPlayerCampaignEvent = IxmeRioPlayerCampaignEvent()
    @JvmField
    var onCampaignListener : OnCampaignListener? = null
    @JvmField
    var onBrandListener : OnBrandListener? = null
    @JvmField
    var onInitializeListener : OnInitializeListener? = null
    @JvmField
    var onCloseListener : OnCloseListener? = null
    @JvmField
    var onRenderedFirstFrameListener : OnRenderedFirstFrameListener? = null
    @JvmField
    var onDimensionRatioListener : OnDimensionRatioListener? = null
    @JvmField
    var onPlaybackStateChanged : OnPlaybackStateChanged? = null
    /**
     * Starts true, so initializePlayer() sets volume 0 until setMuted(false) is called. The
     * isMuted() method reads the player instead of this field.
     */
    @JvmField
    var isMuted = true
    /**
     * Set to true by setEnabledVolumeKey even when no volume observer could be registered.
     */
    @JvmField
    var isEnabledVolumeKey = false
    /**
     * Holds the stream URL without added query parameters. It is used to skip duplicate stream
     * URLs and as the source for retry().
     */
    internal var previewStreamUrl : String? = null
    private var volumeObserver : IxmeRioVolumeObserver? = null

    @JvmOverloads
    constructor(context : Context, attributeSet: AttributeSet? = null, defStyle : Int = 0) : super(context,attributeSet,defStyle) {
        // Property initializers such as releaseTask, observer and playerListener have already run
        // before this body. Creating the web views here, before init(), ensures init() finds a web
        // view to give its listener to.
        onPreviewAttachedToWindow()
        // init() runs after onPreviewAttachedToWindow, so the web view created there is handed
        // init()'s anonymous listener after the WebViewListener. Web views created on later
        // attaches are given only WebViewListener.
        init()
    }

    /**
     * Holds the close job launched from a web view close callback; it is cancelled on detach.
     */
    private var refreshJob : Job? = null

    /**
     * Internal so code in this module can set it; it is cancelled on detach along with
     * playerHideJob.
     */
    internal var errorBitmapJob : Job? = null

    internal var playerHideJob : Job? = null

    /**
     * Unmutes through setMuted(false), then logs a video_unmuted action. `.let` only sequences the
     * two steps. This lambda captures the preview directly, unlike VideoMutedCallback.
     */
    internal val videoUnmutedCallback : (Unit) -> Unit = { this.setMuted(false).let {
        IxmeRioBasePlayer.sendEvent(this.context, "video_unmuted", IxmeRioLog.Feature.ACTION)
    } }

    /**
     * Holds the context and the preview weakly. It does nothing once the preview is collected, and
     * it skips the video_muted event if the context is gone.
     */
    private class VideoMutedCallback(context : Context?, owner : IxmeRioPlayerPreview) : (Unit) -> Unit {
        private val contextRef = WeakReference(context)
        private val ownerRef = WeakReference(owner)

        override fun invoke(p1: Unit) {
            val owner = ownerRef.get() ?: return
            owner.setMuted(true)
            contextRef.get()?.let {
                IxmeRioBasePlayer.sendEvent(it, "video_muted", IxmeRioLog.Feature.ACTION)
            }
        }
    }

    internal val videoMutedCallback : (Unit) -> Unit = VideoMutedCallback(context,this)

    /**
     * Attached to the player by addPlayerListener() and detached by clearPlayerListener().
     */
    private val playerListener = PlayerListener(preview = this, context = context)

    /**
     * Active only after setLifecycleObserver(). ON_START re-adds the player listener and resumes
     * playback, ON_STOP removes it and pauses, and ON_DESTROY releases the whole preview.
     */
    private val observer = LifecycleEventObserver { _, event ->
        when(event) {
            Lifecycle.Event.ON_START -> {
                addPlayerListener()
                play()
            }
            Lifecycle.Event.ON_STOP -> {
                clearPlayerListener()
                pause()
            }
            Lifecycle.Event.ON_DESTROY -> {
                release()
            }
            else -> {}
        }
    }

    /**
     * Kept so release() can remove the observer from the same lifecycle it was added to.
     */
    private var lifecycleOwner : LifecycleOwner? = null

    @JvmField
    var campaignKey : String? = null

    /**
     * Read by prepare() and start() without arguments. start(accessKey, campaignKey, referrer)
     * does not change it.
     */
    @JvmField
    var referrer : String? = null

    // 라이프사이클 스코프가 있으면 중복 호출을 걸러서 실행
    private val releaseTask: (Unit) -> Unit = ((context as? LifecycleOwner)?.lifecycleScope)?.let { scope ->
        throttleFirst(coroutineScope = scope) { _: Unit -> this@IxmeRioPlayerPreview.let{
            // A preview with no parent does nothing. Otherwise it takes itself off screen;
            // release() runs this only after the player has finished releasing.
            val parent = it.parent as? ViewGroup ?: return@throttleFirst
            parent.removeView(it)
        } }
    } ?: { _: Unit? ->
        this.let{
            // Fallback when the context has no lifecycle scope, so calls are not throttled. A
            // repeated call finds no parent and returns.
            val parent = it.parent as? ViewGroup ?: return@let
            parent.removeView(it)}
    }

    /**
     * Decides the top dim visibility whenever a poster image arrives. useCloseButton() sets it,
     * turning it on in multi-window mode even when the caller passed false.
     */
    internal var canUseCloseButton = false

    /**
     * PREVIEW uses previewLiveUrl from the fetch response; LIVE uses liveUrl and adds
     * useLiveUrlOnPreview=1 to the landing URL.
     */
    internal var resolutionType : IxmeRioPreviewResolutionType = IxmeRioPreviewResolutionType.PREVIEW

    private fun init() {
        // Same handling as WebViewListener but it captures the preview directly, so this web
        // view's listener refers to the preview for as long as the listener is held.
        webView?.setListener(object: IxmeRioPlayerPreviewWebView.Listener() {
            override fun onWebViewLoadingProgressChanged(progress: Int) {
                debugIxmeRioLog("loading=$progress%")
            }

            override fun onWebViewPageFinished() {
                debugIxmeRioLog("Preview landing finished")
            }

            override fun videoInitialized() {
                debugIxmeRioLog("Preview VideoInitialized")
            }

            override fun onPosterImage(url: String?) {
                debugIxmeRioLog("posterImage url = $url")
                if (url.isNullOrEmpty()) return
                this@IxmeRioPlayerPreview.backgroundWebView?.setImage(url)
                if (this@IxmeRioPlayerPreview.canUseCloseButton) {
                    this@IxmeRioPlayerPreview.backgroundTopDim.visibility = View.VISIBLE
                } else {
                    this@IxmeRioPlayerPreview.backgroundTopDim.visibility = View.GONE
                }
            }

            override fun setLiveStreamUrl(url: String?) {
                debugIxmeRioLog("liveStreamUrl = $url")
                if (url == null) {
                    this@IxmeRioPlayerPreview.previewStreamUrl = null
                    this@IxmeRioPlayerPreview.playerView.stopVideo()
                    this@IxmeRioPlayerPreview.playerView.visibility = View.GONE
                    return
                }
                if (this@IxmeRioPlayerPreview.previewStreamUrl == url) return
                val mUrl = url.appendQueryParameters(IxmeRioCommonNetwork.playerHeader)?: run {
                    return
                }
                this@IxmeRioPlayerPreview.playerView.prepareVideo(mUrl)
                this@IxmeRioPlayerPreview.previewStreamUrl = url
                this@IxmeRioPlayerPreview.playerView.playVideo()
                this@IxmeRioPlayerPreview.playerView.visibility = View.VISIBLE
            }

            override fun isPlaying(): Boolean {
                return this@IxmeRioPlayerPreview.isPlaying()
            }

            override fun isMuted(): Boolean {
                return this@IxmeRioPlayerPreview.isMuted()
            }

            override fun playVideoByWeb() {
                this@IxmeRioPlayerPreview.play()
            }

            override fun play() {
                this@IxmeRioPlayerPreview.play()
            }

            override fun pause() {
                this@IxmeRioPlayerPreview.pause()
            }

            override fun close() {
                this@IxmeRioPlayerPreview.release()
                this@IxmeRioPlayerPreview.refreshJob?.cancel()
                this@IxmeRioPlayerPreview.refreshJob = (this@IxmeRioPlayerPreview.context as? LifecycleOwner)?.lifecycleScope?.launch {
                    IxmeRioPlayerPreviewClose(this@IxmeRioPlayerPreview)()
                }
            }

            override fun onCampaign(campaign: IxmeRioPlayerCampaign?) {
                if (this@IxmeRioPlayerPreview.onCampaignListener == null) return
                this@IxmeRioPlayerPreview.onCampaignListener?.invoke(campaign ?: return)
            }

            override fun onBrand(brand: IxmeRioPlayerBrand?) {
                if (this@IxmeRioPlayerPreview.onBrandListener == null) return
                this@IxmeRioPlayerPreview.onBrandListener?.invoke(brand ?: return)
            }

            override fun onAspectRatio(ratio: String) {
                val layoutParams = this@IxmeRioPlayerPreview.previewParent.layoutParams as? LayoutParams ?: return
                layoutParams.dimensionRatio = ratio
                this@IxmeRioPlayerPreview.previewParent.layoutParams = layoutParams
                this@IxmeRioPlayerPreview.onDimensionRatioListener?.onRatio(ratio)
            }

            override fun onCampaignMetaData(data: IxmeRioPlayerCampaignConfig) {
                this@IxmeRioPlayerPreview.campaignConfig.campaignId = data.campaignId
                this@IxmeRioPlayerPreview.campaignConfig.liveStreamEdgeType = data.liveStreamEdgeType
            }

            override fun completeConfiguration(isSuccess: Boolean) {
                debugIxmeRioLog("completeConfiguration=$isSuccess")
            }

            override fun error(error: IxmeRioCommonError) {
                debugIxmeRioLog("onError error=$error")
            }

            override fun willRedirectCampaign(campaignKey: String) {
                this@IxmeRioPlayerPreview.campaignKey = campaignKey
            }

            override fun onChangedActivityType(activityType: String) {
                this@IxmeRioPlayerPreview.campaignConfig.activityType = activityType
            }
        })

        // transitionName exists only from API 21, so older devices get no named transition view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            transitionImageView.transitionName = context.getString(R.string.ixmerio_player_transition_preview)
        }

        // Initializes the player and applies the current mute state. The landing web view starts
        // hidden.
        initializePlayer()
        webView?.visibility = View.GONE

        // Logs preview_to_player_mode on each finger lift. Returning false leaves the touch
        // unconsumed, so click handling set through setOnClickListener still runs.
        setOnTouchListener { _, event ->
            when(event.action) {
                MotionEvent.ACTION_UP -> {
                    IxmeRioBasePlayer.sendEvent(context, "preview_to_player_mode", IxmeRioLog.Feature.ACTION)
                }
                else -> {}
            }
            return@setOnTouchListener false
        }
        // The close button releases the preview, which also removes it from its parent once the
        // player has released.
        closeButton.setOnClickListener {
            this@IxmeRioPlayerPreview.release()
        }

        (context as? LifecycleOwner)?.lifecycleScope?.launch {
            // Registered only when the context is a LifecycleOwner, inside its lifecycle scope.
            val globalLayoutListener = PreviewGlobalLayoutListener(this@IxmeRioPlayerPreview)
            viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        }
    }

    /**
     * Defaults to true and is changed only through setPostCampaignImageVisible. It is internal so
     * other classes in the module can read it.
     */
    internal var isPostCampaignImageVisible = true

    /**
     * Clearing first keeps the listener registered once, even when both ON_START and prepare() add
     * it.
     */
    private fun addPlayerListener() {
        playerView.clearListener()
        playerView.addListener(playerListener)
    }

    private fun clearPlayerListener() {
        playerView.clearListener()
    }

    /**
     * Reads the access key stored by start(accessKey, ...) or set elsewhere on IxmeRioCommon; null
     * means none has been set.
     */
    private fun getAccessKey() : String? = IxmeRioCommon.getAccessKey()

    /**
     * 캠페인을 입력 후 로딩합니다.
     *
     * @param accessKey
     * @param campaignKey
     * @param referrer
     */
    fun start(accessKey: String, campaignKey: String, referrer: String? = null) {
        // The access key is stored globally in IxmeRioCommon, and prepare() reads it back through
        // getAccessKey(). The referrer argument goes only into the landing URL; the referrer field
        // is left unchanged.
        IxmeRioCommon.setAccessKey(accessKey)
        this.campaignKey = campaignKey
        // appendQueryParameters may return null, in which case the link stays as it was rather
        // than being lost.
        var link = IxmeRioBasePlayer.makeLandingUrl(accessKey, campaignKey, referrer)
        link = link.appendQueryParameters(mapOf("preview" to "1")) ?: link

        if (this.resolutionType == IxmeRioPreviewResolutionType.LIVE) {
            link = link.appendQueryParameters(mapOf("useLiveUrlOnPreview" to "1")) ?: link
        }

        // The callback runs only after the fetched stream URL has been prepared, so playback
        // starts on a prepared source.
        prepare(link) {
            this.playVideo()
        }
    }

    /**
     * Throws before doing any work if either key is missing. Each successful call re-initializes
     * the player and resets previewStreamUrl, so the fetched stream is prepared even when it
     * matches the previous one.
     */
    private fun prepare(previewUrl : String, callback: ((String) -> Unit)? = null) {
        val accessKey = getAccessKey() ?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY)
        val campaignKey = campaignKey ?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CAMPAIGN_KEY)

        initializePlayer()
        addPlayerListener()
        previewStreamUrl = null

        (context as? LifecycleOwner)?.lifecycleScope?.launch {
            // The network fetch runs on the IO dispatcher. A null response ends the coroutine
            // silently, leaving the landing page loaded with no video.
            val response = withContext(Dispatchers.IO) {
                fetchPreviewLive(accessKey, campaignKey)
            } ?: return@launch

            // Both fields are copied before PREVIEW_SHOW is sent, so the trace carries the fetched
            // campaign id and activity type.
            campaignConfig.campaignId = response.campaignId
            campaignConfig.activityType = response.activityType
            sendEventTrace(
                eventName = "PREVIEW_SHOW",
                eventCategory = IxmeRioEvent.EventCategory.PREVIEW,
                eventType = IxmeRioEvent.EventType.SYSTEM,
                ixmerioSessionId = ixmerioSessionId,
            )

            // A null URL for the chosen resolution type ends here, so no video is prepared.
            val previewLiveUrl = when (resolutionType) {
                IxmeRioPreviewResolutionType.PREVIEW -> {
                    response.previewLiveUrl
                }
                IxmeRioPreviewResolutionType.LIVE -> {
                    response.liveUrl
                }
            } ?: return@launch
            // A missing aspect ratio also stops the coroutine before any video is prepared. The
            // ratio is only reported to the listener; previewParent's layout is not changed here.
            val videoAspectRatio = response.videoAspectRatio ?: return@launch

            onDimensionRatioListener?.onRatio(videoAspectRatio)
            // Between the reset above and this point, the web view's setLiveStreamUrl may already
            // have prepared this same URL. In that case it is neither prepared again nor is the
            // callback run.
            if (previewStreamUrl != previewLiveUrl) {
                prepareVideo(previewLiveUrl)
                callback?.invoke(previewLiveUrl)
            }
        }

        // These steps run right after the coroutine is launched, so the landing page loads while
        // the stream fetch is still in flight.
        debugIxmeRioLog("preview landing url = $previewUrl")
        IxmeRioBasePlayer.sendEvent(context, "player_start", IxmeRioLog.Feature.ACTION, mapOf("type" to "preview"))
        webView?.setLandingUrl(previewUrl)

        errorImageView.visibility = View.INVISIBLE
    }

    /**
     * Stores the raw URL before building the request URL, so previewStreamUrl is updated even if
     * appending fails and nothing gets prepared. The player URL carries preview=1 plus the player
     * header parameters.
     */
    private fun prepareVideo(previewStreamUrl : String) {
        this.previewStreamUrl = previewStreamUrl
        val mUrl = previewStreamUrl.appendQueryParameters(mapOf("preview" to "1"))?.appendQueryParameters(IxmeRioCommonNetwork.playerHeader)?: run{
            return
        }
        this.playerView.prepareVideo(mUrl)
    }

    private fun playVideo() {
        this.playerView.playVideo()
    }

    /**
     * Wraps a single event in a one-element list and fills campaignId, activityType and
     * liveStreamEdgeType from campaignConfig as they stand at call time. Null enum arguments
     * become null names.
     */
    internal fun sendEventTrace(eventName: String?, eventCategory: IxmeRioEvent.EventCategory?, eventType: IxmeRioEvent.EventType?, ixmerioSessionId: String?, values: List<Any>? = null) {
        val traceInfo = IxmeRioPlayerCampaignEventTraceInfo(
            eventCategory = eventCategory?.name,
            eventName = eventName,
            eventType = eventType?.name,
            values = values
        )

        val request = IxmeRioPlayerEventTraceRequest(
            campaignEventTraceInfos = listOf(traceInfo),
            campaignId = campaignConfig.campaignId,
            ixmerioSessionId = ixmerioSessionId,
            activityType = campaignConfig.activityType,
            liveStreamEdgeType = campaignConfig.liveStreamEdgeType
        )

        IxmeRioEvent.sendPlayerEventTrace(request)

    }

    /**
     * Grabs the current frame on a pooled worker thread and blocks the caller until it is ready.
     * It returns null if the video surface is not a TextureView or if any step throws.
     */
    fun getCurrentBitmap() : Bitmap? {
        return try {
            Executors.newCachedThreadPool().submit(Callable {
                val currentBitmap = (playerView.videoSurfaceView as? TextureView)?.bitmap
                try {
                    // Failures to change the config or to prepare for drawing are ignored, and the
                    // bitmap is returned as it came from the TextureView.
                    currentBitmap?.config = Bitmap.Config.ARGB_8888
                    currentBitmap?.prepareToDraw()
                } catch (e: Exception) {
                }
                currentBitmap
            }).get().let {
                // This sets an image on a view, so getCurrentBitmap must be called from the main
                // thread.
                transitionImageView.setImageBitmap(it)
                it
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 라방의 캠페인 정보를 수신 할 수 있는 콜백
     *
     * @param onCampaignListener
     */
    fun setOnCampaignListener(onCampaignListener : OnCampaignListener) {
        this.onCampaignListener = onCampaignListener
    }

    /**
     * 라방의 브랜드 정보를 수신 할 수 있는 콜백
     *
     * @param onBrandListener
     */
    fun setOnBrandListener(onBrandListener : OnBrandListener) {
        this.onBrandListener = onBrandListener
    }

    /**
     * 플레이어 초기화 완료 여부를 수신 할 수 있는 콜백
     *
     * @param onInitializeListener
     */
    fun setOnInitializeListener(onInitializeListener: OnInitializeListener) {
        this.onInitializeListener = onInitializeListener
    }

    /**
     * 플레이어 종료 여부를 수신 할 수 있는 콜백
     *
     * @param onCloseListener
     */
    fun setOnCloseListener(onCloseListener: OnCloseListener) {
        this.onCloseListener = onCloseListener
    }

    /**
     * 첫번째 프레임 렌더링 여부를 수신 할 수 있는 콜백
     *
     * @param onRenderedFirstFrameListener
     */
    fun setOnRenderedFirstFrameListener(onRenderedFirstFrameListener: OnRenderedFirstFrameListener) {
        this.onRenderedFirstFrameListener = onRenderedFirstFrameListener
    }

    /**
     * 플레이어의 화면 비율이 변경되었을때 수신 할 수 있는 콜백
     *
     * @param onDimensionRatioListener
     */
    fun setOnDimensionRatioListener(onDimensionRatioListener: OnDimensionRatioListener) {
        this.onDimensionRatioListener = onDimensionRatioListener
    }

    /**
     * 플레이어의 상태가 변경되었을때 수신 할 수 있는 콜백
     *
     * @param onPlaybackStateChanged
     */
    fun setOnPlaybackStateChanged(onPlaybackStateChanged: OnPlaybackStateChanged) {
        this.onPlaybackStateChanged = onPlaybackStateChanged
    }

    /**
     * Player Mute/Unmute
     *
     * @param isMuted true = Mute / false = UnMute
     */
    fun setMuted(isMuted : Boolean) {
        // Volume 0 mutes and 1 restores full player volume. The field records the choice so
        // initializePlayer() can apply it again later.
        if (isMuted) playerView.setVolume(0f) else playerView.setVolume(1f)
        this.isMuted = isMuted
    }

    /**
     * 미디어 볼륨키로 Player Unmute
     *
     * @param isEnabledVolumeKey true = EnabledVolumeKey
     */
    fun setEnabledVolumeKey(isEnabledVolumeKey : Boolean) {
        // Enabling twice is a no-op while an observer exists. An observer is created only when the
        // context is a LifecycleOwner, because its handlers run in that lifecycle scope.
        if (isEnabledVolumeKey) {
            if (volumeObserver != null) return
            (context as? LifecycleOwner)?.let { owner ->
                volumeObserver = IxmeRioVolumeObserver(
                    context,
                    VolumeUnmutedHandler(owner.lifecycleScope, this),
                    VolumeMutedHandler(owner.lifecycleScope, this)
                )
                // Watches Settings.System and its descendants, so media volume changes reach the
                // observer's muted and unmuted handlers.
                context.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver!!)
            }
        } else {
            // Disabling unregisters and drops the observer. Detaching from the window does the
            // same.
            volumeObserver?.let {
                context.contentResolver.unregisterContentObserver(it)
                volumeObserver = null
            }
        }
        this.isEnabledVolumeKey = isEnabledVolumeKey
    }

    /**
     * Player 미디어 리소스 초기화
     */
    fun initializePlayer() {
        playerView.visibility = View.VISIBLE
        // Creates the underlying player only once; later calls just make the player visible and
        // apply the volume again.
        if (!playerView.isInitPlayer()) {
            playerView.initializePlayer()
        }
        if (isMuted) playerView.setVolume(0f) else playerView.setVolume(1f)
    }

    /**
     * IxmeRioPlayer의 라이프사이클 옵저버 설정
     *
     * @param owner
     */
    fun setLifecycleObserver(owner: LifecycleOwner) {
        // Removing before adding keeps one registration of this observer on the owner, however
        // often this is called.
        owner.lifecycle.removeObserver(observer)
        owner.lifecycle.addObserver(observer)
        lifecycleOwner = owner
    }

    /**
     * 캠페인 키 설정
     *
     * @param campaignKey
     */
    fun setCampaignKey(campaignKey: String?) {
        this.campaignKey = campaignKey
    }

    /**
     * 유입경로 설정
     *
     * @param referrer 유입경로 확장변수
     */
    fun setReferrer(referrer: String?) {
        this.referrer = referrer
    }

    /**
     * 캠페인 실행
     */
    fun start() {
        // Uses the stored access key, campaignKey and referrer, and throws the matching error if
        // either key is missing.
        val accessKey = getAccessKey() ?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY)
        val campaignKey = campaignKey ?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CAMPAIGN_KEY)
        start(accessKey = accessKey, campaignKey = campaignKey, referrer = referrer)
    }

    /**
     * 캠페인 실행
     *
     * @param accessKey 엑세스 키
     * @param campaignKey 캠페인 키
     */
    fun start(accessKey: String, campaignKey: String) {
        start(accessKey = accessKey, campaignKey = campaignKey, referrer = null)
    }

    /**
     * Preview (컨테이너) 리사이즈 모드 설정
     *
     * @param resizeMode CROP, FIT
     */
    fun setResizeMode(resizeMode: IxmeRioResizeMode) {
        // Does nothing if previewParent's params are not ConstraintLayout.LayoutParams.
        val lp = this.previewParent.layoutParams as? LayoutParams ?: return
        if (resizeMode == IxmeRioResizeMode.FIT) {
            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
            errorImageView.scaleType = ImageView.ScaleType.FIT_CENTER
            // MATCH_CONSTRAINT lets the dimensionRatio set by onAspectRatio size the container,
            // with the video fitted inside. CROP fills the parent and zooms the video instead.
            lp.width = LayoutParams.MATCH_CONSTRAINT
            lp.height = LayoutParams.MATCH_CONSTRAINT
        } else {
            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
            errorImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            lp.width = LayoutParams.MATCH_PARENT
            lp.height = LayoutParams.MATCH_PARENT
        }
        this.previewParent.layoutParams = lp
    }

    /**
     * Player의 플레이 상태 반환
     *
     * @return Play/Pause
     */
    fun isPlaying(): Boolean {
        // Both queries read the player itself, not the isMuted field, so they reflect volume
        // changes made by other paths.
        return playerView.isPlaying()
    }

    /**
     * Player의 Mute 상태 반환
     *
     * @return Mute/Unmute
     */
    fun isMuted() : Boolean {
        return playerView.isMuted()
    }

    /**
     * Preview Prepare Video
     *
     */
    fun prepare() {
        // Builds the same landing link as start() but from the stored referrer, and passes no
        // callback, so the video is prepared but not played.
        val accessKey = getAccessKey() ?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY)
        val campaignKey = campaignKey ?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CAMPAIGN_KEY)
        var link = IxmeRioBasePlayer.makeLandingUrl(accessKey, campaignKey, referrer)
        link = link.appendQueryParameters(mapOf("preview" to "1")) ?: link

        if (this.resolutionType == IxmeRioPreviewResolutionType.LIVE) {
            link = link.appendQueryParameters(mapOf("useLiveUrlOnPreview" to "1")) ?: link
        }

        this.prepare(link)
    }

    /**
     * Preview Play Video
     *
     */
    fun play() {
        playerView.playVideo()
    }

    /**
     * Preview Pause Video
     *
     */
    fun pause() {
        playerView.pauseVideo()
    }
    /**
     * Preview Stop Video
     *
     */
    fun stop() {
        playerView.stopVideo()
    }
    /**
     * Preview Release
     * IxmeRio 종료
     */
    fun release() {
        // The observer is removed first, so a later ON_DESTROY does not release again. The view
        // leaves its parent only in the player's release callback.
        lifecycleOwner?.lifecycle?.removeObserver(observer)
        lifecycleOwner = null
        playerView.releasePlayer {
            releaseTask.invoke(Unit)
        }
    }

    /**
     * Retry playback
     *
     */
    fun retry() {
        debugIxmeRioLog("retry : previewStreamUrl=$previewStreamUrl")
        // Re-prepares the stored raw URL with only the player header added, not preview=1. It does
        // nothing when no stream URL has been stored.
        playerView.prepareVideo(previewStreamUrl?.appendQueryParameters(IxmeRioCommonNetwork.playerHeader)?:return)
        playerView.playVideo()
    }

    /**
     * Preview 모서리 반경 설정
     *
     * @param radius 반경
     */
    fun setRadius(@FloatRange(from = 0.0) radius: Float) {
        // Rounds the player, the background web view, the transition image and the dim. The
        // background web view is skipped while it is null.
        playerView.setCornerRounded(radius)
        backgroundWebView?.setCornerRounded(radius)
        transitionImageView.setCornerRounded(radius)
        backgroundTopDim.setCornerRounded(radius)
    }

    fun useCloseButton(canUse: Boolean) {
        // 멀티 윈도우 모드에서는 canUse 값과 관계없이 닫기 버튼을 사용
        this.canUseCloseButton = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Example: with canUse=false, an Activity in multi-window mode gives true, while a
            // context that is not an Activity gives false. With canUse=true the result is always
            // true.
            if (!canUse) (context as? Activity)?.isInMultiWindowMode ?: false else true
        } else {
            canUse
        }

        // With a lifecycle scope, dim visibility is left to UseCloseButtonListener on the next
        // layout pass; launch returns a Job, so the fallback runs only without a scope. Both paths
        // are given the caller's canUse, not the multi-window result.
        if ((context as? LifecycleOwner)?.lifecycleScope?.launch {
                viewTreeObserver.addOnGlobalLayoutListener(UseCloseButtonListener(preview = this@IxmeRioPlayerPreview, canUse = canUse))
            } == null) {
            if (canUse) backgroundTopDim.visibility = View.VISIBLE else backgroundTopDim.visibility = View.GONE
        }
    }

    fun setResolutionType(resolutionType: IxmeRioPreviewResolutionType) {
        this.resolutionType = resolutionType
    }

    fun setPostCampaignImageVisible(isPostCampaignImageVisible: Boolean) {
        this.isPostCampaignImageVisible = isPostCampaignImageVisible
    }

    /**
     * Wraps the listener so the analytics source is set to SDK_PREVIEW before each click is
     * delivered. Even a null listener installs a wrapper, which leaves the view clickable with no
     * action.
     */
    override fun setOnClickListener(listener: View.OnClickListener?) {
        super.setOnClickListener {
            listener?.apply {
                IxmeRioBasePlayer.setFromForAnalytics(IxmeRioAnalytics.From.SDK_PREVIEW)
                onClick(it)
            }
        }
    }


    /**
     * IxmeRio 종료 시 IxmeRio 의 리소스 정리
     */
    fun destroy() {
        // Destroys both web views but leaves them in their parents; onPreviewDetachedFromWindow
        // both destroys and removes them.
        webView?.destroy()
        backgroundWebView?.destroy()
    }

    internal fun onPreviewAttachedToWindow() {
        // indexOfChild of null or a removed web view is -1, so a fresh web view is created on
        // first use and after each detach. Later ones get WebViewListener as their listener.
        if (webViewParent.indexOfChild(webView) < 0) {
            webView = IxmeRioPlayerPreviewWebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setListener(WebViewListener(this@IxmeRioPlayerPreview, this))
            }
            webViewParent.addView(webView)
        }
        if (backgroundWebViewParent.indexOfChild(backgroundWebView) < 0) {
            backgroundWebView = IxmeRioPlayerBackgroundWebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            backgroundWebViewParent.addView(backgroundWebView)
        }
    }

    override fun onAttachedToWindow() {
        // Recreates the web views before the superclass attach runs, so they are children when
        // attachment proceeds.
        onPreviewAttachedToWindow()
        super.onAttachedToWindow()
    }

    internal fun onPreviewDetachedFromWindow() {
        // Cancels pending jobs and unregisters the volume observer; isEnabledVolumeKey keeps its
        // value, so volume key handling does not resume on its own after reattaching.
        refreshJob?.cancel()
        errorBitmapJob?.cancel()
        playerHideJob?.cancel()

        volumeObserver?.let {
            this.context.contentResolver.unregisterContentObserver(it)
            volumeObserver = null
        }

        // Destroys and then removes each web view, so the next attach builds new ones.
        webView?.destroy()
        if (webViewParent.indexOfChild(webView) >= 0) webViewParent.removeView(webView)
        backgroundWebView?.destroy()
        if (backgroundWebViewParent.indexOfChild(backgroundWebView) >= 0) backgroundWebViewParent.removeView(backgroundWebView)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        onPreviewDetachedFromWindow()
    }

    /**
     * fun interface lets Kotlin callers pass a lambda. OnDimensionRatioListener and
     * OnPlaybackStateChanged below are plain interfaces, so Kotlin callers need an object
     * expression for those.
     */
    @Keep
    fun interface OnCampaignListener {
        fun invoke(data: IxmeRioPlayerCampaign)
    }

    @Keep
    fun interface OnBrandListener {
        fun invoke(data: IxmeRioPlayerBrand)
    }

    @Keep
    fun interface OnInitializeListener {
        fun onInit(view : IxmeRioPlayerPreview)
    }

    @Keep
    fun interface OnCloseListener {
        fun onClosed(view: IxmeRioPlayerPreview)
    }

    @Keep
    fun interface OnRenderedFirstFrameListener {
        fun onRendered()
    }

    @Keep
    interface OnDimensionRatioListener {
        fun onRatio(ratio: String)
    }

    @Keep
    interface OnPlaybackStateChanged {
        fun onState(state: IxmeRioExoPlayer.State)
    }

    companion object {
        /**
         * Builds a popup preview from an inflated wrapper layout and hands its show, resume,
         * pause, click, dismiss and destroy steps to IxmeRioBasePreview. It returns without
         * showing anything if no access key has been set.
         */
        @JvmStatic
        fun showPopup(
            activity: Activity,
            data: IxmeRioPlayerPreviewData,
            callback: (IxmeRioPlayerPreview) -> Unit
        ) {
            val mInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflating with a null root means the wrapper's own layout attributes are not applied
            // until the view is added to a parent.
            val view = mInflater.inflate(R.layout.view_player2_preview_wrapper_ixmerio, null)
            val preview : IxmeRioPlayerPreview = view.findViewById(R.id.preview)
            val height = data.height
            val width = data.width
            val accessKey = IxmeRioCommon.getAccessKey() ?: return
            val campaignKey = data.campaignKey
            // The access key and the campaign key are passed as videoUrls in that order.
            val keys = listOf(accessKey, campaignKey)
            val marginTop = data.marginTop
            val marginBottom = data.marginBottom
            val marginLeft = data.marginLeft
            val marginRight = data.marginRight
            val canVibrated = data.canVibrated
            val enabledSwipeOut = data.enabledSwipeOut
            val position = data.position
            val onClickListener = data.onClickListener
            IxmeRioBasePreview.innerShowPopup(
                activity = activity,
                height = height,
                width = width,
                videoUrls = keys,
                marginTop = marginTop,
                marginBottom = marginBottom,
                marginLeft = marginLeft,
                marginRight = marginRight,
                canVibrated = canVibrated,
                enabledSwipeOut = enabledSwipeOut,
                position = position,
                onClickListener = onClickListener,
                _innerView = view,
                _innerInitialize = ShowPopupAttachListener(preview, data, activity, view),
                _innerOnResumeAction = ShowPopupPlayAction(preview),
                _innerOnPauseAction = ShowPopupPauseAction(preview),
                _innerClickAction = ShowPopupClickDetailAction(preview, data, activity, callback),
                _innerDismissAction = ShowPopupDetachAction(preview),
                _innerDestroyAction = ShowPopupReleaseAction(preview)
            )
        }

        /**
         * Delegates to IxmeRioBasePreview.innerHidePopup, which shuts down the popup created by
         * showPopup.
         */
        @JvmStatic
        fun hidePopup() {
            IxmeRioBasePreview.innerHidePopup()
        }
    }
}
