package cloud.ixmerio.sdk

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.util.AttributeSet
import android.util.Base64
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.ImageView
import android.widget.TextView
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
import cloud.ixmerio.sdk.common.IxmeRioPreviewCloseButtonPositionConfig
import cloud.ixmerio.sdk.common.IxmeRioResizeMode
import cloud.ixmerio.sdk.common.extension.ShadowConfig
import cloud.ixmerio.sdk.common.extension.appendQueryParameters
import cloud.ixmerio.sdk.common.extension.applyButtonShadow
import cloud.ixmerio.sdk.common.extension.configureBadgeView
import cloud.ixmerio.sdk.common.extension.configureTextBoxView
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.getSafeAlignment
import cloud.ixmerio.sdk.common.extension.getSafePadding
import cloud.ixmerio.sdk.common.extension.parseColorSafely
import cloud.ixmerio.sdk.common.extension.refreshLayout
import cloud.ixmerio.sdk.common.extension.setCornerRounded
import cloud.ixmerio.sdk.common.extension.throttleFirst
import cloud.ixmerio.sdk.common.extension.toPx
import cloud.ixmerio.sdk.common.utils.IxmeRioVolumeObserver
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.IxmeRioEvent
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerCampaignEventTraceInfo
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerEventTraceRequest
import cloud.ixmerio.sdk.network.response.IxmeRioBadgeParams
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerCampaignStatus
import cloud.ixmerio.sdk.network.response.IxmeRioTextBoxParams
import cloud.ixmerio.sdk.ui.IxmeRioWebViewPosterImageView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlin.text.Charsets
import android.util.Log

/**
 * A ConstraintLayout that inflates its preview layout into itself; the JvmOverloads constructor
 * lets it be built from XML or from code.
 */
@Keep
class IxmeRioPreview @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attributeSet, defStyleAttr) {

    companion object {
        // Popup preview tag constants
        private const val PREVIEW_TAG = "ixmerio_preview_tag"
        /**
         * The two tags let a regular popup and an in-app PIP popup each find and replace only
         * their own earlier instance in the decor view.
         */
        private const val IN_APP_PREVIEW_TAG = "ixmerio_in_app_preview_tag"

        // Bitmap retry constants
        private const val BITMAP_SHOW_MAX_ATTEMPTS = 20
        /**
         * awaitPipBitmap checks the shared bitmap up to 20 times with 50 ms between checks, so it
         * waits at most 19 × 50 = 950 ms before giving up.
         */
        private const val BITMAP_SHOW_RETRY_DELAY_MS = 50L

        // Ratio timeout
        private const val RATIO_TIMEOUT_MS = 3000L

        // Aspect ratio threshold for scaleType determination
        private const val ASPECT_RATIO_SQUARE_THRESHOLD_MIN = 0.9f
        /**
         * Aspect ratios from 0.9 to 1.1 inclusive count as near square in
         * showInAppPipTransitionOverlayIfNeeded.
         */
        private const val ASPECT_RATIO_SQUARE_THRESHOLD_MAX = 1.1f

        // URL/format constants
        private const val URL_SCHEME_HTTP = "http://"
        /**
         * setCloseButtonConfig matches these as case-insensitive prefixes to tell a remote image
         * from inline SVG markup.
         */
        private const val URL_SCHEME_HTTPS = "https://"
        private const val SVG_TAG_PREFIX = "<svg"
        private const val SVG_DATA_URI_PREFIX = "data:image/svg+xml"
        /**
         * The %s receives Base64 text built from the SVG string's UTF-8 bytes in
         * loadCloseButtonFromVectorString.
         */
        private const val SVG_DATA_URI_FORMAT = "data:image/svg+xml;base64,%s"
        private const val SVG_FILE_EXTENSION = ".svg"
        private const val BASE64_DELIMITER = "base64,"

        // Defaults
        private const val DEFAULT_CLOSE_BUTTON_SIZE_DP = 24

        /**
         * Clears only the shared transitioningToFullscreen flag held by IxmeRioBasePreview.
         */
        @JvmStatic
        fun resetTransitioningFlag() {
            IxmeRioBasePreview.transitioningToFullscreen = false
        }

        /**
         * Shows a new preview as a popup over the activity's decor view and returns it, or null
         * when the inflated wrapper has no IxmeRioPreview under the preview id.
         */
        @JvmStatic
        fun showPopup(
            activity: Activity,
            data: IxmeRioPreviewData
        ): IxmeRioPreview? {
            // Declared outside the let block so the lambdas passed to innerShowPopup and the final
            // return share the same instance.
            var preview: IxmeRioPreview? = null
            activity.window.decorView.let { decorView ->
                val parentView = (decorView as ViewGroup)
                (parentView.findViewWithTag<View>(PREVIEW_TAG) as? IxmeRioPreview)
                    ?.let {
                        // The leftover preview is destroyed before it is detached; removeView then
                        // triggers destroy() again through onDetachedFromWindow, which the
                        // isDestroyed guard turns into a no-op.
                        it.destroy()
                        it.parent?.let { parent ->
                            (parent as? ViewGroup)?.removeView(it)
                        }
                    }

                // Any popup IxmeRioBasePreview is already showing is hidden before the new wrapper
                // is handed over.
                IxmeRioBasePreview.innerHidePopup()

                // Inflated with a null root, so the wrapper has no layout params until
                // innerShowPopup attaches it.
                val wrapper =
                    (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                        .inflate(R.layout.view_player_preview_wrapper_ixmerio, null)

                preview = wrapper.findViewById<View>(R.id.preview) as? IxmeRioPreview
                preview?.tag = PREVIEW_TAG

                // The wrapper starts invisible and revealing it is left to the onShow callback. If
                // no access key is set, evaluating urlSet destroys the preview and returns it from
                // showPopup before innerShowPopup is called.
                wrapper.visibility = View.INVISIBLE

                // WRAPPER -> PREVIEW 구조로 사용하고
                // 외부에서 WINDOW 레벨에서 INSETS 를 다루고 있기 때문에
                // DECORVIEW 에 INSET 레벨에서 붙일 때 INSET 처리를 외부에서 하라고 전달한다.
                IxmeRioBasePreview.innerShowPopup(
                    activity = activity,
                    height = data.height,
                    width = data.width,
                    urlSet = listOf(IxmeRioCommon.getAccessKey() ?: run { preview?.destroy(); return preview }, data.campaignKey),
                    marginTop = data.marginTop,
                    marginBottom = data.marginBottom,
                    marginLeft = data.marginLeft,
                    marginRight = data.marginRight,
                    canUseSystemInset = false,
                    canVibrated = data.canVibrated,
                    enabledSwipeOut = data.enabledSwipeOut,
                    position = data.position,
                    onClickListener = data.onClickListener,
                    view = wrapper,
                    onShow = PopupAttachListener(preview, data, activity),
                    onCloseButtonClick = {
                        preview?.close()
                    },
                    onResized = {
                    },
                    onDismiss = {
                        preview?.dismiss()
                    },
                    onPipMode = {
                    },
                    onClose = {
                    },
                    onClick = OpenFullscreenAction(preview, data, activity)
                )
            }
            // Reached only when an access key was present.
            return preview
        }

        /**
         * Shows the preview described by IxmeRio.previewOptions as an in-app PIP popup; with no
         * options set it returns at once.
         */
        @JvmStatic
        fun showInAppPopupInternal(activity: Activity) {
            val data = IxmeRio.previewOptions ?: return
            activity.window.decorView.let { decorView ->
                val parentView = (decorView as ViewGroup)
                (parentView.findViewWithTag<View>(IN_APP_PREVIEW_TAG) as? IxmeRioPreview)
                    ?.let {
                        // Same replacement as in showPopup, keyed on the in-app tag.
                        it.destroy()
                        it.parent?.let { parent ->
                            (parent as? ViewGroup)?.removeView(it)
                        }
                    }

                IxmeRioBasePreview.innerHidePopup()

                val wrapper =
                    (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                        .inflate(R.layout.view_player_preview_wrapper_ixmerio, null)

                val preview = wrapper.findViewById<View>(R.id.preview) as? IxmeRioPreview
                preview?.tag = IN_APP_PREVIEW_TAG

                wrapper.visibility = View.INVISIBLE
                // Runs before the innerShowPopup arguments are evaluated, so it fires even when a
                // missing access key makes urlSet destroy the preview and return.
                IxmeRio.onPipSwitchListener?.onSwitch()
                IxmeRioBasePreview.innerShowPopup(
                    activity = activity,
                    height = data.height,
                    width = data.width,
                    urlSet = listOf(IxmeRioCommon.getAccessKey() ?: run { preview?.destroy(); return }, data.campaignKey),
                    marginTop = data.marginTop,
                    marginBottom = data.marginBottom,
                    marginLeft = data.marginLeft,
                    marginRight = data.marginRight,
                    canUseSystemInset = true,
                    canVibrated = data.canVibrated,
                    enabledSwipeOut = data.enabledSwipeOut,
                    position = data.position,
                    onClickListener = data.onClickListener,
                    view = wrapper,
                    onShow = {
                        preview?.apply {
                            // The stored transition snapshot is put up before start() begins the
                            // fetch. start() throws IxmeRioCommonError when the access key or
                            // campaign key is missing, and then the status change and reveal below
                            // do not run.
                            showInAppPipTransitionOverlayIfNeeded()
                            (activity as? LifecycleOwner)?.let { setLifecycleObserver(it) }
                            setCampaignKey(data.campaignKey)
                            start()
                            // The popup is in-app PIP from now on (hideInAppPip acts on it), and
                            // is revealed.
                            IxmeRio.status = IxmeRio.Status.InAppPIP
                            wrapper.visibility = View.VISIBLE
                        }
                    },
                    onCloseButtonClick = {
                        preview?.close()
                    },
                    onResized = {
                    },
                    onDismiss = {
                        preview?.dismiss()
                    },
                    onPipMode = {
                    },
                    onClose = {
                    },
                    onClick = OpenFullscreenAction(preview, data, activity),
                )


            }
        }

        /**
         * Delegates to IxmeRioBasePreview.innerHidePopup.
         */
        @JvmStatic
        fun hidePopup() {
            IxmeRioBasePreview.innerHidePopup()
        }

        /**
         * Called from the popup's onDismiss callback. The close listener is taken and cleared
         * before it is invoked, so a nested close or dismiss during onClosed finds it null and
         * cannot fire it twice. Unlike close(), the global preview is hidden only when the last
         * dismissal was a swipe-out.
         */
        internal fun IxmeRioPreview.dismiss() {
            // Status 초기화
            IxmeRio.status = IxmeRio.Status.None
            // 리스너 정리
            val listener = this.onCloseListener
            this.onCloseListener = null
            listener?.onClosed(this)
            // 마지막 dismiss 가 Swipe Out 이면 글로벌 프리뷰 숨김
            if (IxmeRioBasePreview.wasLastDismissSwipeOut()) {
                IxmeRioGlobalPreviewManager.hide(true)
            }
            // release() drops the layout listeners and the player before destroy() clears
            // everything else.
            release()
            destroy()
        }

        /**
         * Called from a shown popup's close-button callback; same teardown as dismiss(), except
         * that the global preview is always hidden.
         */
        internal fun IxmeRioPreview.close() {
            IxmeRio.status = IxmeRio.Status.None
            val listener = this.onCloseListener
            this.onCloseListener = null
            listener?.onClosed(this)
            // 글로벌 프리뷰 항상 숨김
            IxmeRioGlobalPreviewManager.hide(true)
            release()
            destroy()
        }
    }


    /**
     * The preview layout is inflated into this view on first use, so views are looked up among
     * this layout's own children.
     */
    private val contentView: View by lazy {
        View.inflate(context, R.layout.view_player_preview_ixmerio, this)
    }

    /**
     * Container whose size setResizeMode switches between match-constraint and match-parent.
     */
    internal val previewParent: ConstraintLayout by lazy {
        contentView.findViewById(R.id.viewPreviewIxmerioPreviewParent)
    }


    /**
     * Holds the poster-image view that onPreviewAttachedToWindow creates and destroy() removes.
     */
    private val backgroundWebViewParent: ViewGroup by lazy {
        contentView.findViewById(R.id.viewPreviewIxmerioBackgroundWebViewParent)
    }

    internal val playerView: IxmeRioExoPlayer by lazy {
        contentView.findViewById(R.id.viewPreviewIxmerioPlayerView)
    }

    /**
     * Shows the in-app PIP transition snapshot; filled by showInAppPipTransitionOverlayIfNeeded
     * and cleared by hideInAppPipTransitionOverlay.
     */
    private val pipTransitionImageView: ImageView by lazy {
        contentView.findViewById(R.id.viewPreviewIxmerioPipOverlayImageView)
    }

    internal val errorImageView: ImageView by lazy {
        contentView.findViewById(R.id.viewPreviewIxmerioErrorImage)
    }

    /**
     * Holds the IxmeRioPlayerPreviewWebView; onPreviewAttachedToWindow adds a new one whenever
     * none is a child here.
     */
    private val webViewParent: ViewGroup by lazy {
        contentView.findViewById(R.id.viewPreviewIxmerioPlayerWebViewParent)
    }

    /**
     * Gets the shared-element transition name on API 21+ and receives the frame captured by
     * getCurrentBitmap.
     */
    internal val transitionImageView: ImageView by lazy {
        contentView.findViewById(R.id.viewPreviewIxmerioTransitionImageView)
    }

    internal val backgroundTopDim: View by lazy {
        contentView.findViewById(R.id.viewPreviewIxmerioBackgroundTopDim)
    }

    private var isInAppPipMode: Boolean = false


    internal val closeButton: ImageView by lazy {
        contentView.findViewById(R.id.viewPreviewIxmerioCloseButton)
    }

    /**
     * Created on first use, once per instance, and sent with every event trace from this preview.
     */
    internal val ixmerioSessionId: String by lazy {
        UUID.randomUUID().toString()
    }

    /**
     * campaignId, activityType and inAppPipOverlayConfig are filled from the fetch in prepare;
     * until then, event traces carry whatever a new IxmeRioPlayerCampaignEvent holds.
     */
    internal var campaignConfig = IxmeRioPlayerCampaignEvent()
    @JvmField
    var onCampaignListener: OnCampaignListener? = null
    @JvmField
    var onBrandListener: OnBrandListener? = null
    @JvmField
    var onInitializeListener: OnInitializeListener? = null
    @JvmField
    var onCloseListener: OnCloseListener? = null
    @JvmField
    var onRenderedFirstFrameListener: OnRenderedFirstFrameListener? = null
    @JvmField
    var onDimensionRatioListener: OnDimensionRatioListener? = null
    @JvmField
    var onPlaybackStateChanged: OnPlaybackStateChanged? = null
    /**
     * initializePlayer reads this to set the volume, while isMuted() reports the player's state
     * instead.
     */
    @JvmField
    var isMuted: Boolean = true
    @JvmField
    var isEnabledVolumeKey: Boolean = false
    /**
     * The last stream URL handed to prepareVideo, stored without the added query parameters;
     * retry() reuses it.
     */
    internal var previewStreamUrl: String? = null
    /**
     * Registered only by setEnabledVolumeKey and unregistered there or in destroy().
     */
    private var volumeObserver: IxmeRioVolumeObserver? = null
    /**
     * Mute and unmute actions that also send an analytics event; destroy() swaps both for no-ops,
     * so a late call does nothing.
     */
    internal var videoUnmutedCallback: (Unit) -> Unit = {
        setMuted(false)
        IxmeRio.sendEvent(
            context,
            "video_unmuted",
            IxmeRioLog.Feature.ACTION
        )
    }
    internal var videoMutedCallback: (Unit) -> Unit = {
        setMuted(true)
        IxmeRio.sendEvent(
            context,
            "video_muted",
            IxmeRioLog.Feature.ACTION
        )
    }
    /**
     * Kept as fields so release() and destroy() can cancel the jobs and remove the layout
     * listeners.
     */
    internal var refreshJob: Job? = null
    internal var errorBitmapJob: Job? = null
    internal var playerHideJob: Job? = null
    private var pipTransitionOverlayJob: Job? = null
    private var pipTransitionLayoutListener: OnGlobalLayoutListener? = null
    internal var initLayoutListener: OnGlobalLayoutListener? = null
    internal var closeButtonLayoutListener: OnGlobalLayoutListener? = null
    /**
     * Hands player events to the preview (PreviewPlayerListener); destroy() sets it to null.
     */
    private var playerListener: IxmeRioExoPlayer.Listener? = PreviewPlayerListener(this, context)
    /**
     * Active only after setLifecycleObserver. ON_START re-adds the player listener before playing.
     * ON_STOP removes it before pausing, so no player events reach the preview while stopped.
     * ON_DESTROY tears the preview down.
     */
    private val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> {
                this.addPlayerListener()
                play()
            }

            Lifecycle.Event.ON_STOP -> {
                this.clearPlayerListener()
                pause()
            }

            Lifecycle.Event.ON_DESTROY -> {
                release()
                destroy()
            }

            else -> { }
        }
    }
    @JvmField
    var campaignKey: String? = null
    @JvmField
    var referrer: String? = null
    /**
     * With a LifecycleOwner context this is an empty action wrapped by throttleFirst in its
     * lifecycle scope, otherwise a plain no-op. release() calls it after the player is released,
     * and destroy() replaces it with a no-op.
     */
    private var releaseTask: (Unit) -> Unit =
        (context as? LifecycleOwner)?.lifecycleScope?.let { scope ->
            throttleFirst(coroutineScope = scope) { _: Unit -> }
        } ?: { _: Unit -> }
    /**
     * Holds the final result of useCloseButton, after the multi-window rule is applied.
     */
    internal var canUseCloseButton: Boolean = false
    /**
     * Chooses between liveUrl and previewLiveUrl in prepare, and adds useLiveUrlOnPreview=1 to the
     * landing URL when LIVE.
     */
    internal var resolutionType = IxmeRioPreviewResolutionType.PREVIEW
    internal var isPostCampaignImageVisible: Boolean = true
    private var webView: IxmeRioPlayerPreviewWebView? = null
    internal var backgroundWebView: IxmeRioWebViewPosterImageView? = null
    /**
     * Set by the first destroy() and not cleared anywhere in this class.
     */
    private var isDestroyed: Boolean = false

    /**
     * The property initializers above run first; onPreviewAttachedToWindow then ensures both web
     * views exist before init() touches webView.
     */
    init {
        onPreviewAttachedToWindow()
        this.init()
    }

    private fun init() {

        // transitionName and clipToOutline exist only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.transitionImageView.transitionName =
                context.getString(R.string.ixmerio_player_transition_preview)
            this.clipToOutline = true
        }
        initializePlayer()

        webView?.visibility = GONE

        // Logs a mode-switch event on every ACTION_UP and returns false, so the touch still
        // reaches click handling.
        setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_UP -> {
                    IxmeRio.sendEvent(
                        context,
                        "preview_to_player_mode",
                        IxmeRioLog.Feature.ACTION
                    )
                }
            }

            false
        }

        // Unlike close(), this calls onCloseListener without clearing it first and leaves
        // IxmeRio.status unchanged; destroy() clears the listener afterwards.
        closeButton.setOnClickListener {
            IxmeRioGlobalPreviewManager.hide(true)
            onCloseListener?.onClosed(this)
            IxmeRioBasePreview.innerHidePopup()
            destroy()
        }
        // The init layout listener is registered from a coroutine in the context's lifecycle
        // scope; without a LifecycleOwner context none is added.
        if (context is LifecycleOwner) {
            (context as LifecycleOwner).lifecycleScope.launch {
                initLayoutListener = IxmeRioPreviewGlobalLayoutListener(this@IxmeRioPreview)
                viewTreeObserver.addOnGlobalLayoutListener(initLayoutListener)
            }
        }
    }

    /**
     * Clearing first keeps the player at a single listener however often this runs; after
     * destroy() playerListener is null, so nothing is added.
     */
    private fun addPlayerListener() {
        playerView.clearListener()
        playerListener?.let { playerView.addListener(it) }
    }

    private fun clearPlayerListener() {
        playerView.clearListener()
    }

    /**
     * Only destroy() uses this; once playerListener is null, addPlayerListener can no longer
     * re-attach player events.
     */
    private fun clearPlayerListenerAndNullify() {
        playerView.clearListener()
        playerListener = null
    }

    internal fun getAccessKey(): String? = IxmeRioCommon.getAccessKey()

    /**
     * Throws IxmeRioCommonError at once if the access key or campaign key is missing, readies the
     * player and its listener, then fetches campaign data on the IO dispatcher.
     */
    private fun prepare(previewUrl: String?, callback: ((lastUrl: String) -> Unit)? = null) {
        val accessKey = getAccessKey() ?: run {
            throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY)
        }
        val campaignKey = this.campaignKey ?: run {
            throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CAMPAIGN_KEY)
        }
        this.initializePlayer()
        addPlayerListener()
        // Reset so the comparison before prepareVideo passes for the fetched URL, unless another
        // prepareVideo stored that same URL in the meantime.
        previewStreamUrl = null

        // Without a LifecycleOwner context no fetch happens, so no stream is prepared and the
        // callback never runs; the landing URL below is still set.
        if (context is LifecycleOwner) {
            (context as LifecycleOwner).lifecycleScope.launch {
                val response = withContext(Dispatchers.IO) {
                    IxmeRioPreviewRequest.fetch(accessKey, campaignKey)
                } ?: return@launch
                campaignConfig.campaignId = response.campaignId
                campaignConfig.activityType = response.activityType
                campaignConfig.inAppPipOverlayConfig = response.previewDisplays

                // The overlay is built from the fetched previewDisplays before the show event is
                // traced, so the trace carries the new campaignId and activityType.
                setCustomPipOverlay()
                this@IxmeRioPreview.sendEventTrace(
                    "PREVIEW_SHOW",
                    IxmeRioEvent.EventCategory.PREVIEW,
                    IxmeRioEvent.EventType.SYSTEM,
                    ixmerioSessionId
                )

                // Example: with resolutionType LIVE the response's liveUrl is used, and if it is
                // null the coroutine stops before the ratio listener or the player is touched.
                val previewLiveUrl = when (resolutionType) {
                    IxmeRioPreviewResolutionType.LIVE -> response.liveUrl
                    IxmeRioPreviewResolutionType.PREVIEW -> response.previewLiveUrl
                } ?: return@launch

                // The ratio string reaches onDimensionRatioListener before the stream is prepared;
                // a missing ratio also stops preparation.
                val videoAspectRatio = response.videoAspectRatio ?: return@launch
                onDimensionRatioListener?.onRatio(videoAspectRatio)


                if (previewStreamUrl != previewLiveUrl) {
                    this@IxmeRioPreview.prepareVideo(previewLiveUrl)
                    // The callback gets the raw URL; start() passes one that calls playVideo.
                    callback?.invoke(previewLiveUrl)
                }
            }
        }
        // These lines run once the fetch coroutine first suspends, before the response is known.
        debugIxmeRioLog("preview landing url = $previewUrl")

        IxmeRio.sendEvent(
            context,
            "player_start",
            IxmeRioLog.Feature.ACTION,
            mapOf("type" to "preview")
        )
        webView?.setLandingUrl(previewUrl)

        errorImageView.visibility = INVISIBLE
    }

    /**
     * Stores the raw URL, then gives the player a copy with preview=1 and the common network
     * header values appended as query parameters. If appendQueryParameters yields null, the player
     * is not prepared, but the raw URL stays stored.
     */
    private fun prepareVideo(previewStreamUrl: String) {
        this.previewStreamUrl = previewStreamUrl
        playerView.prepareVideo(previewStreamUrl.appendQueryParameters(mapOf("preview" to "1")).appendQueryParameters(IxmeRioCommonNetwork.getHeader()) ?: return)
    }

    private fun playVideo() {
        playerView.playVideo()
    }


    /**
     * A null config leaves the button unchanged. Otherwise position and offsets are applied first,
     * then the image is chosen from the trimmed imageStr: an http or https URL is loaded, a string
     * starting with <svg is loaded as inline SVG, and anything else, blank included, uses the
     * bundled icon.
     */
    internal fun setCloseButtonConfig(buttonConfig: IxmeRioPreviewData.CloseButtonConfig?) {
        if (buttonConfig == null) return

        // 위치 설정
        applyCloseButtonPosition(buttonConfig.position)

        // 오프셋 적용 (px 변환)
        closeButton.translationX = (buttonConfig.offsetX ?: 0f).toPx(context)
        closeButton.translationY = (buttonConfig.offsetY ?: 0f).toPx(context)

        // 이미지 설정
        val imageStr = buttonConfig.imageStr?.trim()
        when {
            // URL인 경우 이미지 로드
            !imageStr.isNullOrBlank() && (imageStr.startsWith(URL_SCHEME_HTTP, ignoreCase = true) || imageStr.startsWith(URL_SCHEME_HTTPS, ignoreCase = true)) -> {
                loadCloseButtonImage(imageStr, buttonConfig, isSvgString = false)
            }
            // SVG Vector String인 경우
            !imageStr.isNullOrBlank() && imageStr.startsWith(SVG_TAG_PREFIX, ignoreCase = true) -> {
                loadCloseButtonFromVectorString(imageStr, buttonConfig)
            }
            // 설정 없으면 기본 이미지 사용
            else -> {
                applyDefaultCloseButton(buttonConfig)
            }
        }
    }

    /**
     * All six top/start/end links are cleared first so that links from an earlier call do not
     * remain beside the new ones. Positions other than TOP_LEFT, TOP_RIGHT or null leave these
     * links unset; bottom links are never touched.
     */
    private fun applyCloseButtonPosition(position: IxmeRioPreviewCloseButtonPositionConfig?) {
        val layoutParams = closeButton.layoutParams as? ConstraintLayout.LayoutParams ?: return

        // 기존 제약 초기화
        layoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET
        layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
        layoutParams.startToStart = ConstraintLayout.LayoutParams.UNSET
        layoutParams.startToEnd = ConstraintLayout.LayoutParams.UNSET
        layoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET
        layoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET

        // 위치 설정 (기본값: TOP_RIGHT)
        when (position) {
            IxmeRioPreviewCloseButtonPositionConfig.TOP_LEFT -> {
                layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            }
            IxmeRioPreviewCloseButtonPositionConfig.TOP_RIGHT, null -> {
                layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            }
            else -> { }
        }

        // Reassigning layoutParams makes the button request a layout with the new constraints.
        closeButton.layoutParams = layoutParams
    }

    /**
     * Uses the bundled close icon with the configured shadow and size. Example: width = 0f clears
     * the image so no icon shows, while width = null keeps the default path. If the drawable
     * cannot be loaded, the button is left unchanged.
     */
    internal fun applyDefaultCloseButton(buttonConfig: IxmeRioPreviewData.CloseButtonConfig) {
        // width나 height가 0 이하이면 닫기 표시 X
        if ((buttonConfig.width != null && buttonConfig.width <= 0) || buttonConfig.height != null && buttonConfig.height <= 0) {
            closeButton.setImageDrawable(null)
            return
        }
        val drawable = getCloseButtonDrawable() ?: return
        val finalDrawable = createShadowDrawable(drawable, buttonConfig)
        closeButton.setImageDrawable(finalDrawable)
    }

    /**
     * Unset sizes fall back to DEFAULT_CLOSE_BUTTON_SIZE_DP, and widthDp and heightDp hold their
     * toPx results. A non-positive size clears the image, and without a LifecycleOwner context the
     * bundled icon is used. The load itself runs in the lifecycle scope through the five-argument
     * loadCloseButtonImage, not this method.
     */
    private fun loadCloseButtonImage(
        imageUrl: String,
        buttonConfig: IxmeRioPreviewData.CloseButtonConfig,
        isSvgString: Boolean
    ) {
        val widthDp = (buttonConfig.width ?: DEFAULT_CLOSE_BUTTON_SIZE_DP.toFloat()).toPx(context).toInt()
        val heightDp = (buttonConfig.height ?: DEFAULT_CLOSE_BUTTON_SIZE_DP.toFloat()).toPx(context).toInt()
        if (widthDp <= 0 || heightDp <= 0) {
            closeButton.setImageDrawable(null)
            return
        }

        val scope = (context as? LifecycleOwner)?.lifecycleScope ?: run {
            applyDefaultCloseButton(buttonConfig)
            return
        }

        scope.launch { this@IxmeRioPreview.loadCloseButtonImage(isSvgString, imageUrl, widthDp, heightDp, buttonConfig) }
    }

    /**
     * NO_WRAP keeps the Base64 text on one line inside the data URI; an exception while encoding
     * or starting the load falls back to the bundled icon.
     */
    private fun loadCloseButtonFromVectorString(
        vectorString: String,
        buttonConfig: IxmeRioPreviewData.CloseButtonConfig
    ) {
        try {
            // SVG 문자열을 Base64 data URI로 변환하여 로드
            val base64Data = Base64.encodeToString(vectorString.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            val dataUri = String.format(SVG_DATA_URI_FORMAT, base64Data)
            loadCloseButtonImage(dataUri, buttonConfig, isSvgString = true)
        } catch (e: Exception) {
            applyDefaultCloseButton(buttonConfig)
        }
    }

    /**
     * context.getDrawable needs API 21; older versions go through Resources.getDrawable.
     */
    private fun getCloseButtonDrawable(): android.graphics.drawable.Drawable? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.getDrawable(R.drawable.ic_player_preview_close_ixmerio)
        } else {
            context.resources.getDrawable(R.drawable.ic_player_preview_close_ixmerio)
        }
    }

    /**
     * Blur is clamped to at least 0 and then converted with toPx, offsets are converted with toPx,
     * color defaults to Color.GRAY and blur style to NORMAL. Example: shadowBlur = -3f becomes 0f
     * before conversion. An unset width or height reaches applyButtonShadow as null.
     */
    internal fun createShadowDrawable(
        originalDrawable: android.graphics.drawable.Drawable,
        buttonConfig: IxmeRioPreviewData.CloseButtonConfig
    ): android.graphics.drawable.Drawable {
        // 그림자 설정
        val radius = (buttonConfig.shadowBlur ?: 0f).coerceAtLeast(0f)
        val offsetX = (buttonConfig.shadowOffsetX ?: 0f).toPx(context)
        val offsetY = (buttonConfig.shadowOffsetY ?: 0f).toPx(context)
        val color = (buttonConfig.shadowColor ?: Color.GRAY)
        val blurStyle = buttonConfig.shadowBlurStyle ?: BlurMaskFilter.Blur.NORMAL
        val shadowConfig = ShadowConfig(blur = radius.toPx(context), offsetX = offsetX, offsetY = offsetY, color = color, blurStyle = blurStyle, buttonColor = buttonConfig.color)

        // drawable의 크기를 width/height로 제한
        val drawableWidth = buttonConfig.width?.toPx(context)?.toInt()
        val drawableHeight = buttonConfig.height?.toPx(context)?.toInt()

        return originalDrawable.applyButtonShadow(context, shadowConfig, drawableWidth, drawableHeight)
    }
    /**
     * Runs after prepare's fetch has stored previewDisplays, and without that config it changes
     * nothing. Parent, badge and text box are set up in that order, and the layout is refreshed
     * once at the end.
     */
    private fun setCustomPipOverlay() {
        val config = campaignConfig.inAppPipOverlayConfig ?: return
        setupParentContainer()
        // Badge 설정
        config.badge?.let { setupBadge(it) }

        // TextBox 설정
        config.textBox?.let { setupTextBox(it) }
        refreshLayout()
    }

    /**
     * Stretches the top dim view over the whole preview by pinning it to both parent edges with
     * MATCH_PARENT height.
     */
    private fun setupParentContainer() {
        val parent = this.findViewById<View>(R.id.viewPreviewIxmerioBackgroundTopDim) ?: return
        val layoutParams = parent.layoutParams as? ConstraintLayout.LayoutParams ?: return
        layoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        parent.layoutParams = layoutParams
    }

    /**
     * The badge is hidden first and stays hidden here; only setLiveBadgeVisibility shows it. Width
     * is the smaller of width and maxWidth, with a missing value counted as 0. Example: width 80
     * and maxWidth 60 give 60, while width 80 with no maxWidth gives 0, so nothing is configured
     * or loaded.
     */
    private fun setupBadge(badge: IxmeRioBadgeParams) {
        val badgeView = this.findViewById<ImageView>(R.id.viewIxmeRioCustomBadge) ?: return
        badgeView.visibility = View.GONE

        // imageUrl이 없으면 표시하지 않음
        val imageUrl = badge.imageUrl.takeIf { !it.isNullOrBlank() } ?: return

        val width = minOf(badge.size?.width ?: 0, badge.size?.maxWidth ?: 0)
        val height = badge.size?.height ?: 0

        // width나 height가 0 이하이면 표시하지 않음
        if (width <= 0 || height <= 0) return

        badgeView.configureBadgeView(
            width = width,
            height = height,
            alignment = badge.layout.getSafeAlignment(),
            padding = badge.layout.getSafePadding()
        )

        (context as? LifecycleOwner)?.lifecycleScope?.launch {
            // Without a LifecycleOwner context the badge is configured but no image is loaded.
            IxmeRioPreviewBadgeLoader.load(badgeView, imageUrl, width, height, this@IxmeRioPreview)
        }
    }

    /**
     * active must be exactly true for the box to show, and null counts as inactive. A missing font
     * size, color, radius or padding is passed as 0.
     */
    private fun setupTextBox(textBox: IxmeRioTextBoxParams) {
        val textBoxView = this.findViewById<TextView>(R.id.viewIxmeRioCustomTextBox) ?: return

        textBoxView.configureTextBoxView(
            isActive = textBox.active == true,
            text = textBox.text,
            fontSize = textBox.font?.size?.toFloat() ?: 0f,
            fontColor = textBox.font?.color?.parseColorSafely() ?: 0,
            backgroundColor = textBox.box?.backgroundColor?.parseColorSafely() ?: 0,
            borderRadius = textBox.box?.borderRadius ?: 0,
            paddingX = textBox.box?.paddingX ?: 0,
            paddingY = textBox.box?.paddingY ?: 0,
            alignment = textBox.layout.getSafeAlignment(),
            padding = textBox.layout.getSafePadding()
        )

        textBoxView.visibility = if (textBox.active == true) View.VISIBLE else View.GONE
    }

    /**
     * Shows the badge only when the overlay config marks it active and the campaign is ONAIR, and
     * hides it for every other status. Whether setupBadge loaded an image is not checked.
     */
    internal fun setLiveBadgeVisibility(campaignStatus: IxmeRioPlayerCampaignStatus) {
        val liveBadge = findViewById<ImageView>(R.id.viewIxmeRioCustomBadge) ?: return
        val shouldShow = (campaignConfig.inAppPipOverlayConfig?.badge?.active == true && campaignStatus == IxmeRioPlayerCampaignStatus.ONAIR)
        liveBadge.visibility = if (shouldShow) View.VISIBLE else View.GONE
    }


    /**
     * Exposes the transition image view for shared-element transitions.
     */
    val transitionView: View
        get() = transitionImageView

    /**
     * Captures the current video frame on a thread from a new cached pool while this thread blocks
     * on get(). A surface that is not a TextureView yields null, and the result, null included, is
     * set on transitionImageView. An exception during submission, waiting or setting the image
     * returns null.
     */
    fun getCurrentBitmap(): Bitmap? {
        val bitmap: Bitmap? = try {
            val result = Executors.newCachedThreadPool().submit(Callable<Bitmap?> {
                val surface = playerView.videoSurfaceView
                val textureView = surface as? TextureView
                val bmp = textureView?.bitmap

                try {
                    // Failures while changing the config or preparing the bitmap for drawing are
                    // ignored, so the bitmap is still returned.
                    bmp?.config = Bitmap.Config.ARGB_8888
                    bmp?.prepareToDraw()
                } catch (e : Exception) {
                }
                bmp
            }).get()
            this.transitionImageView.setImageBitmap(result)
            result
        } catch (e: Exception) {
            null
        }
        return bitmap
    }

    fun setOnCampaignListener(onCampaignListener: OnCampaignListener) {
        this.onCampaignListener = onCampaignListener
    }

    fun setOnBrandListener(onBrandListener: OnBrandListener) {
        this.onBrandListener = onBrandListener
    }

    fun setOnInitializeListener(onInitializeListener: OnInitializeListener) {
        this.onInitializeListener = onInitializeListener
    }

    fun setOnCloseListener(onCloseListener: OnCloseListener) {
        this.onCloseListener = onCloseListener
    }

    fun setOnRenderedFirstFrameListener(onRenderedFirstFrameListener: OnRenderedFirstFrameListener) {
        this.onRenderedFirstFrameListener = onRenderedFirstFrameListener
    }

    fun setOnDimensionRatioListener(onDimensionRatioListener: OnDimensionRatioListener) {
        this.onDimensionRatioListener = onDimensionRatioListener
    }

    fun setOnPlaybackStateChanged(onPlaybackStateChanged: OnPlaybackStateChanged) {
        this.onPlaybackStateChanged = onPlaybackStateChanged
    }

    /**
     * Volume 0 mutes and 1 restores full volume; the field is updated after the player.
     */
    fun setMuted(isMuted: Boolean) {
        if (isMuted) {
            playerView.setVolume(0f)
        } else {
            playerView.setVolume(1f)
        }
        this.isMuted = isMuted
    }

    /**
     * A second enable returns before registering again. The observer watches
     * Settings.System.CONTENT_URI including descendants. Without a LifecycleOwner context no
     * observer is registered, but isEnabledVolumeKey still becomes true. Disabling unregisters and
     * clears the observer if one exists.
     */
    fun setEnabledVolumeKey(isEnabledVolumeKey: Boolean) {
        if (isEnabledVolumeKey) {
            if (this.volumeObserver != null) return
            (context as? LifecycleOwner)?.lifecycleScope?.let { lifecycleScope ->
                // Volume up unmutes, volume down mutes, each throttled to its first call per 300 ms.
                val observer = IxmeRioVolumeObserver(
                    context,
                    VolumeUnmutedThrottle(lifecycleScope, this),
                    VolumeMutedThrottle(lifecycleScope, this)
                )
                context.contentResolver.registerContentObserver(
                    Settings.System.CONTENT_URI,
                    true,
                    observer
                )
                this.volumeObserver = observer
            }
        } else {
            this.volumeObserver?.let {
                context.contentResolver.unregisterContentObserver(it)
                this.volumeObserver = null
            }
        }
        this.isEnabledVolumeKey = isEnabledVolumeKey
    }


    /**
     * Shows the player view, creates the underlying player only when it is not yet initialized,
     * and applies the isMuted field as volume 0 or 1, so repeated calls do not re-create the
     * player.
     */
    fun initializePlayer() {
        playerView.visibility = View.VISIBLE
        if (!playerView.isInitPlayer()) {
            playerView.initializePlayer()
        }
        if (this.isMuted) {
            playerView.setVolume(0f)
        } else {
            playerView.setVolume(1f)
        }
    }

    /**
     * Removing first keeps the observer registered only once, even when called repeatedly with the
     * same owner.
     */
    fun setLifecycleObserver(owner: LifecycleOwner) {
        owner.lifecycle.removeObserver(observer)
        owner.lifecycle.addObserver(observer)
    }

    fun setCampaignKey(campaignKey: String?) {
        this.campaignKey = campaignKey
    }

    fun setReferrer(referrer: String?) {
        this.referrer = referrer
    }

    /**
     * Uses the stored keys, throwing IxmeRioCommonError when either is missing, and passes the
     * stored referrer.
     */
    fun start() {
        val accessKey = getAccessKey() ?: run {
            throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY)
        }
        val campaignKey = this.campaignKey ?: run {
            throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CAMPAIGN_KEY)
        }
        start(accessKey, campaignKey, this.referrer)
    }

    fun start(
        accessKey: String,
        campaignKey: String
    ) {
        start(accessKey, campaignKey, null)
    }

    /**
     * Stores the access key through IxmeRioCommon, builds the landing URL with preview=1 plus
     * useLiveUrlOnPreview=1 when resolutionType is LIVE, and prepares. The trailing lambda plays
     * the video once the fetched stream URL is prepared. Example: a PREVIEW-type preview gets only
     * preview=1 added.
     */
    fun start(accessKey: String, campaignKey: String, referrer: String?) {
        IxmeRioCommon.setAccessKey(accessKey)
        this.campaignKey = campaignKey

        prepare(
            IxmeRio.makeLandingUrl(accessKey, campaignKey, referrer)
                .appendQueryParameters(mapOf("preview" to "1"))
                .let {
                    if (resolutionType == IxmeRioPreviewResolutionType.LIVE) {
                        it.appendQueryParameters(mapOf("useLiveUrlOnPreview" to "1"))
                    } else {
                        it
                    }
                }
        ) {
            playVideo()
        }
    }

    /**
     * FIT sets the container to 0 by 0, which ConstraintLayout treats as match-constraint, and
     * fits the error image inside it; any other mode fills the parent and crops both the video and
     * the error image.
     */
    fun setResizeMode(resizeMode: IxmeRioResizeMode) {
        val layoutParams = previewParent.layoutParams as? ConstraintLayout.LayoutParams ?: return
        if (resizeMode == IxmeRioResizeMode.FIT) {
            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
            errorImageView.scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams.width = 0
            layoutParams.height = 0
        } else {
            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
            errorImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams.width = LayoutParams.MATCH_PARENT
            layoutParams.height = LayoutParams.MATCH_PARENT
        }
        previewParent.layoutParams = layoutParams
    }

    fun isPlaying(): Boolean {
        return playerView.isPlaying()
    }

    /**
     * Reads the player's own mute state, which can differ from the isMuted field.
     */
    fun isMuted(): Boolean {
        return playerView.isMuted()
    }

    /**
     * Builds the same URL as start(accessKey, campaignKey, referrer), but does not store the
     * access key and passes no callback, so the stream is prepared and not played here.
     */
    fun prepare() {
        val accessKey = getAccessKey() ?: run {
            throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY)
        }
        val campaignKey = this.campaignKey ?: run {
            throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CAMPAIGN_KEY)
        }
        prepare(
            IxmeRio.makeLandingUrl(accessKey, campaignKey, this.referrer)
                .appendQueryParameters(mapOf("preview" to "1"))
                .let {
                    if (resolutionType == IxmeRioPreviewResolutionType.LIVE) {
                        it.appendQueryParameters(mapOf("useLiveUrlOnPreview" to "1"))
                    } else {
                        it
                    }
                }
        )
    }

    fun play() {
        playerView.playVideo()
    }

    fun pause() {
        playerView.pauseVideo()
    }

    fun stop() {
        playerView.stopVideo()
    }

    /**
     * Removes the three global layout listeners and releases the player; releaseTask runs from the
     * player's release callback. Unlike destroy(), it sets no flag and keeps views and listeners,
     * and prepare() re-creates the player through initializePlayer.
     */
    fun release() {
        pipTransitionLayoutListener?.let { viewTreeObserver.removeOnGlobalLayoutListener(it) }
        pipTransitionLayoutListener = null
        initLayoutListener?.let { viewTreeObserver.removeOnGlobalLayoutListener(it) }
        initLayoutListener = null
        closeButtonLayoutListener?.let { viewTreeObserver.removeOnGlobalLayoutListener(it) }
        closeButtonLayoutListener = null
        playerView.releasePlayer {
            releaseTask(Unit)
        }
    }

    /**
     * Re-prepares the last stored stream URL with the header values appended and plays it; with no
     * stored URL it returns before touching the player.
     */
    fun retry() {
        debugIxmeRioLog("retry : previewStreamUrl=$previewStreamUrl")
        playerView.prepareVideo(previewStreamUrl?.appendQueryParameters(IxmeRioCommonNetwork.getHeader()) ?: return)
        playerView.playVideo()
    }

    // From the 1.4.3 IxmeRioPreview: starts on a landing URL the caller built (the overlay IxmeRioPreviewService)
    internal fun start(landingUrl: String?) {
        // Records the start and loads the given landing URL in the web view only; no campaign
        // fetch or stream preparation happens here.
        debugIxmeRioLog("preview landing url = $landingUrl")
        IxmeRio.sendEvent(context, "player_start", IxmeRioLog.Feature.ACTION, mapOf("type" to "preview"))
        webView?.setLandingUrl(landingUrl)
    }

    /**
     * Applies one corner radius to this view and to each layered child so they all share the
     * rounded outline; a missing backgroundWebView is skipped.
     */
    fun setRadius(@FloatRange(from = 0.0) radius: Float) {
        this.setCornerRounded(radius)
        this.playerView.setCornerRounded(radius)
        this.backgroundWebView?.setCornerRounded(radius)
        this.transitionImageView.setCornerRounded(radius)
        this.pipTransitionImageView.setCornerRounded(radius)
        this.backgroundTopDim.setCornerRounded(radius)
    }

    /**
     * Example on API 24+: canUse false in a multi-window activity gives true, so the button shows.
     * With a LifecycleOwner context the visibility is reapplied on every global layout through a
     * single replaceable listener; otherwise it is set once, immediately.
     */
    fun useCloseButton(canUse: Boolean) {
        // From API 24, a false request becomes true while the activity is in multi-window mode,
        // and the button's visibility follows that.
        val canUseVisibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (canUse) {
                true
            } else {
                val activity = context as? Activity
                activity != null && activity.isInMultiWindowMode
            }
        } else {
            canUse
        }
        canUseCloseButton = canUseVisibility
        (context as? LifecycleOwner)?.lifecycleScope
            ?.launch {
                closeButtonLayoutListener?.let { viewTreeObserver.removeOnGlobalLayoutListener(it) }
                closeButtonLayoutListener = OnGlobalLayoutListener {
                    closeButton.visibility = if (canUseVisibility) VISIBLE else GONE
                }
                viewTreeObserver.addOnGlobalLayoutListener(closeButtonLayoutListener)
            }
            ?: run {
                closeButton.visibility = if (canUseVisibility) VISIBLE else GONE
            }
    }

    fun setResolutionType(resolutionType: IxmeRioPreviewResolutionType) {
        this.resolutionType = resolutionType
    }

    fun setPostCampaignImageVisible(isPostCampaignImageVisible: Boolean) {
        this.isPostCampaignImageVisible = isPostCampaignImageVisible
    }

    /**
     * Wraps the listener so each click first marks the analytics source as SDK_PREVIEW. A null
     * listener still installs the wrapper, which then does nothing on click.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        super.setOnClickListener { view ->
            listener?.let {
                IxmeRio.setFromForAnalytics(IxmeRioAnalytics.From.SDK_PREVIEW)
                it.onClick(view)
            }
        }
    }

    /**
     * Sends one trace entry tagged with the campaign fields from campaignConfig; enum names are
     * sent as strings, and a null category or type stays null.
     */
    internal fun sendEventTrace(eventName: String?, eventCategory: IxmeRioEvent.EventCategory?, eventType: IxmeRioEvent.EventType?, ixmerioSessionId: String?, values: List<Any>? = null) {
        IxmeRioEvent.sendPlayerEventTrace(
            IxmeRioPlayerEventTraceRequest(
                campaignEventTraceInfos = listOf(
                    IxmeRioPlayerCampaignEventTraceInfo(
                        eventCategory = eventCategory?.name,
                        eventName = eventName,
                        eventType = eventType?.name,
                        values = values
                    )
                ),
                campaignId = campaignConfig.campaignId,
                ixmerioSessionId = ixmerioSessionId,
                activityType = campaignConfig.activityType,
                liveStreamEdgeType = campaignConfig.liveStreamEdgeType
            )
        )
    }

    /**
     * Called from the init block and from onAttachedToWindow. Each web view is created only when
     * it is missing or no longer a child of its container, as after destroy() removed it, so
     * repeated attaches do not stack duplicates.
     */
    internal fun onPreviewAttachedToWindow() {
        if (webView == null || webViewParent.indexOfChild(webView) < 0) {
            webView = IxmeRioPlayerPreviewWebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setListener(null)
                setListener(PreviewWebViewListener(preview = this@IxmeRioPreview, webView = this))
            }
            webViewParent.addView(webView)
        }

        if (backgroundWebView == null || backgroundWebViewParent.indexOfChild(backgroundWebView) < 0) {
            backgroundWebView = IxmeRioWebViewPosterImageView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            backgroundWebViewParent.addView(backgroundWebView)
        }

    }

    /**
     * The web views are ensured before the superclass attach runs.
     */
    override fun onAttachedToWindow() {
        onPreviewAttachedToWindow()
        super.onAttachedToWindow()
    }

    /**
     * Detaching tears the preview down, and any later destroy() call returns at once.
     */
    override fun onDetachedFromWindow() {
        this.destroy()
        super.onDetachedFromWindow()
    }

    /**
     * The player listener is cleared and nulled before the player is released, so player callbacks
     * cannot reach this preview afterwards; the web view is unhooked from its listener before
     * removal and destruction.
     */
    fun destroy() {
        if (isDestroyed) {
            return
        }

        isDestroyed = true
        this.clearPlayerListenerAndNullify()
        hideInAppPipTransitionOverlay()

        this.playerView.releasePlayer()

        webView?.apply {
            setListener(null)
            (parent as? ViewGroup)?.removeView(this)
            destroy()
        }
        // With the reference cleared, onPreviewAttachedToWindow builds a fresh web view if the
        // view is attached again.
        webView = null
        (context as? LifecycleOwner)?.apply {
            lifecycle.removeObserver(observer)
        }
        // Public listeners are dropped so the preview no longer holds the caller's objects.
        onBrandListener = null
        onCampaignListener = null
        onInitializeListener = null
        onCloseListener = null
        onRenderedFirstFrameListener = null
        onDimensionRatioListener = null
        onPlaybackStateChanged = null
        videoUnmutedCallback = {}
        videoMutedCallback = {}
        setOnTouchListener(null)
        // Every pending job is cancelled and every global layout listener this class may have
        // added is removed.
        refreshJob?.cancel()
        refreshJob = null
        errorBitmapJob?.cancel()
        errorBitmapJob = null
        playerHideJob?.cancel()
        playerHideJob = null
        pipTransitionOverlayJob?.cancel()
        pipTransitionOverlayJob = null
        pipTransitionLayoutListener?.let { viewTreeObserver.removeOnGlobalLayoutListener(it) }
        pipTransitionLayoutListener = null
        initLayoutListener?.let { viewTreeObserver.removeOnGlobalLayoutListener(it) }
        initLayoutListener = null
        closeButtonLayoutListener?.let { viewTreeObserver.removeOnGlobalLayoutListener(it) }
        closeButtonLayoutListener = null
        // The observer is registered on the content resolver, outside the view hierarchy, so it
        // has to be unregistered here explicitly.
        volumeObserver?.let {
            context.contentResolver.unregisterContentObserver(it)
            volumeObserver = null
        }
        backgroundWebView?.apply {
            (backgroundWebViewParent as? ViewGroup)?.removeView(this)
            destroy()
        }
        backgroundWebView = null

        // A later release() then runs nothing after the player release.
        releaseTask = {}
    }

    /**
     * Drops the overlay's hardware layer and its reference to the snapshot, then hides it.
     */
    internal fun hideInAppPipTransitionOverlay() {
        pipTransitionImageView.setLayerType(View.LAYER_TYPE_NONE, null)
        pipTransitionImageView.setImageDrawable(null)
        pipTransitionImageView.visibility = GONE
    }

    /**
     * Shows IxmeRio.inAppPipTransitionBitmap over the preview in one of three ways. A missing,
     * recycled or empty bitmap starts a polling job, replacing any earlier one. If the view is not
     * laid out yet, it waits for the first layout pass. Otherwise the snapshot is shown at once,
     * stretched with FIT_XY.
     */
    internal fun showInAppPipTransitionOverlayIfNeeded() {
        val bitmap = IxmeRio.inAppPipTransitionBitmap
            ?.takeIf { !it.isRecycled && it.width > 0 && it.height > 0 } ?: run {
            // 비트맵이 없으면 백그라운드에서 대기 후 표시
            pipTransitionOverlayJob?.cancel()
            // Without a LifecycleOwner context no job starts and no overlay appears.
            pipTransitionOverlayJob = (context as? LifecycleOwner)?.lifecycleScope?.launch {
                val result = awaitPipBitmap() ?: return@launch
                pipTransitionImageView.setLayerType(LAYER_TYPE_HARDWARE, null)
                pipTransitionImageView.setImageBitmap(result)
                pipTransitionImageView.visibility = VISIBLE

                // 동적으로 ScaleType 결정 (정사각형에 가까우면 CENTER_CROP, 아니면 FIT_CENTER)
                val believeWidth = result.width.toFloat()
                val believeHeight = result.height.toFloat().takeIf { it > 0 } ?: 1f
                val believeAspectRatio = believeWidth / believeHeight
                // Example: 1080x1920 gives 0.5625, below 0.9, so FIT_CENTER; 500x520 gives about
                // 0.96, inside 0.9 to 1.1, so CENTER_CROP.
                pipTransitionImageView.scaleType = if (believeAspectRatio < ASPECT_RATIO_SQUARE_THRESHOLD_MIN || believeAspectRatio > ASPECT_RATIO_SQUARE_THRESHOLD_MAX) {
                    ImageView.ScaleType.FIT_CENTER
                } else {
                    ImageView.ScaleType.CENTER_CROP
                }
            }
            return
        }

        // 뷰가 아직 레이아웃되지 않았으면 완료 대기 후 동일 payload 사용
        if (width == 0 || height == 0) {
            // The preview stays INVISIBLE until the listener runs, which then makes both it and
            // its parent VISIBLE.
            visibility = INVISIBLE
            pipTransitionLayoutListener = object : OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself on its first call, so the snapshot is applied
                    // only once.
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    pipTransitionLayoutListener = null
                    pipTransitionImageView.setLayerType(LAYER_TYPE_HARDWARE, null)
                    pipTransitionImageView.setImageBitmap(bitmap)
                    pipTransitionImageView.visibility = VISIBLE
                    pipTransitionImageView.scaleType = ImageView.ScaleType.FIT_XY
                    this@IxmeRioPreview.visibility = VISIBLE
                    (parent as? View)?.visibility = VISIBLE
                }
            }
            viewTreeObserver.addOnGlobalLayoutListener(pipTransitionLayoutListener)
            return
        }

        pipTransitionImageView.setLayerType(LAYER_TYPE_HARDWARE, null)
        pipTransitionImageView.setImageBitmap(bitmap)
        pipTransitionImageView.visibility = VISIBLE
        pipTransitionImageView.scaleType = ImageView.ScaleType.FIT_XY
    }

    /**
     * Returns the first valid bitmap. The first check has no delay, each of the next 19 waits 50
     * ms, and null comes back after about 950 ms of waiting.
     */
    private suspend fun awaitPipBitmap(): Bitmap? {
        repeat(BITMAP_SHOW_MAX_ATTEMPTS) { attempt ->
            if (attempt > 0) {
                delay(BITMAP_SHOW_RETRY_DELAY_MS)
            }
            val bitmap = IxmeRio.inAppPipTransitionBitmap
            if (bitmap != null && !bitmap.isRecycled && bitmap.width > 0 && bitmap.height > 0) {
                return bitmap
            }
        }
        return null
    }

    /**
     * Callback types for the public listener fields above; destroy() sets every one of those
     * fields to null.
     */
    @Keep
    fun interface OnBrandListener {
        fun invoke(data: IxmeRioPlayerBrand)
    }

    @Keep
    fun interface OnCampaignListener {
        fun invoke(data: IxmeRioPlayerCampaign)
    }
    @Keep
    fun interface OnInitializeListener {
        fun onInit(view: IxmeRioPreview)
    }

    @Keep
    fun interface OnCloseListener {
        fun onClosed(view: IxmeRioPreview)
    }

    @Keep
    fun interface OnRenderedFirstFrameListener {
        fun onRendered()
    }

    /**
     * Receives the videoAspectRatio string from prepare's fetch.
     */
    @Keep
    fun interface OnDimensionRatioListener {
        fun onRatio(ratio: String)
    }

    @Keep
    fun interface OnPlaybackStateChanged {
        fun onState(state: IxmeRioExoPlayer.State)
    }
}

/**
 * Tag for the debug lines written by logStatusChange.
 */
private const val STATUS_LOG_TAG = "IxmeRioStatus"

/**
 * Writes one debug line of the form source -> status name.
 */
private fun logStatusChange(source: String, status: IxmeRio.Status) {
    Log.d(STATUS_LOG_TAG, "$source -> ${status.name}")
}
