/*
 * Shows a muted live-stream preview inside a ConstraintLayout that inflates its own child views
 * during construction. A hidden preview web view loads a landing URL built by start() and reports
 * back through callbacks: poster image, stream URL, aspect ratio, close and campaign redirects.
 * Those callbacks drive the ExoPlayer-backed view, whose own listener handles first frame, end of
 * playback and errors. A lifecycle observer plays on ON_START, pauses on ON_STOP and releases on
 * ON_DESTROY. The companion object wraps the same view in a popup through IxmeRioBasePreview and
 * wires these calls in order. The fields previewStreamUrl, canUseCloseButton and campaignKey carry
 * state between the callbacks.
 */
package cloud.ixmerio.sdk

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Outline
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.ImageView
import androidx.annotation.IntRange
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.extension.emptyIxmeRioLog
import cloud.ixmerio.sdk.exoplayer.IxmeRioBasePreview
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.extension.debug
import cloud.ixmerio.sdk.ui.IxmeRioWebViewPosterImageView
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlinx.coroutines.launch
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/**
 * player mode standby screen
 * - show a player mode standby screen
 * - when a user click with standby screen, the player screen will be shown
 * - auto play the video if available
 *
 * ```
 * <cloud.ixmerio.sdk.IxmeRioPreview
 *  android:id="@+id/ixmeRioPreview"
 *  android:layout_width="200dp"
 *  android:layout_height="wrap_content"
 *  app:layout_constraintBottom_toBottomOf="parent"
 *  app:layout_constraintEnd_toEndOf="parent"
 *  app:layout_constraintStart_toEndOf="@id/guideLinePreview"
 *  app:layout_constraintTop_toTopOf="@id/guideLinePreview">
 * </cloud.ixmerio.sdk.IxmeRioPreview>
 * ```
 *
 * @see OnCloseListener
 * @see OnDimensionRatioListener
 */
@Keep
class IxmeRioPreview @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * An interface to get events of the click event of close button
     *
     * @see useCloseButton
     */
    @Keep
    interface OnCloseListener {
        /**
         * Called when [IxmeRioPreview] is closed
         * @param preview instance of [IxmeRioPreview]
         */
        fun onClosed(preview: IxmeRioPreview)
    }

    /**
     * Receives the aspect ratio string that the web view reports, after it has already been
     * applied to the preview parent's layout params.
     */
    @Keep
    interface OnDimensionRatioListener {
        /**
         * Gets the same string that was set as the ConstraintLayout dimensionRatio, for example
         * "9:16".
         */
        fun onRatio(ratio: String)
    }

    /**
     * Set only through setOnCloseListener and never cleared here. release() invokes it once the
     * player has been released.
     */
    private var _onCloseListener: OnCloseListener? = null

    /**
     * Set only through setOnDimensionRatioListener. onAspectRatio invokes it.
     */
    private var _onDimensionRatioListener: OnDimensionRatioListener? = null

    /**
     * A callback to get events of the click event of close button
     */
    val onCloseListener: OnCloseListener?
        get() = _onCloseListener

    /**
     * A callback to aspect ratio
     */
    val onDimensionRatioListener: OnDimensionRatioListener?
        get() = _onDimensionRatioListener

    /**
     * Replaces any earlier listener. The popup path uses this to turn a preview release into a
     * click on the popup's own close image.
     */
    fun setOnCloseListener(onCloseListener: OnCloseListener) {
        _onCloseListener = onCloseListener
    }

    /**
     * Replaces any earlier listener. It is not called if the preview parent lacks ConstraintLayout
     * params.
     */
    fun setOnDimensionRatioListener(onDimensionRatioListener: OnDimensionRatioListener) {
        _onDimensionRatioListener = onDimensionRatioListener
    }

    /**
     * With a root and attachToRoot set to true, inflate returns this layout itself, so every
     * findViewById below searches this view's children. The first lazy access happens in init()
     * during construction, so inflation takes place at that point.
     */
    private val view: View by lazy {
        LayoutInflater.from(context).inflate(R.layout.view_preview_ixmerio, this, true)
    }

    private val previewParent: ConstraintLayout by lazy {
        view.findViewById(R.id.viewPreviewIxmerioPreviewParent)
    }

    private val backgroundImageView: IxmeRioWebViewPosterImageView by lazy {
        view.findViewById(R.id.viewPreviewIxmerioBackgroundImage)
    }

    /**
     * Internal so that other SDK code in the module can drive the player directly.
     */
    internal val playerView: IxmeRioExoPlayer by lazy {
        view.findViewById(R.id.viewPreviewIxmerioPlayerView)
    }

    private val ixmerioPlayerPreviewWebView: IxmeRioPlayerPreviewWebView by lazy {
        view.findViewById(R.id.viewPreviewIxmerioPlayerWebView)
    }


    /**
     * Holds the frame captured by currentBitmap and carries the shared-element transition name set
     * in init().
     */
    private val transitionImageView: ImageView by lazy {
        view.findViewById(R.id.viewPreviewIxmerioTransitionImageView)
    }

    /**
     * Its visibility follows canUseCloseButton on poster image and first frame, so it only shows
     * alongside the close button.
     */
    internal val backgroundTopDim: View by lazy {
        view.findViewById(R.id.viewPreviewIxmerioBackgroundTopDim)
    }

    /**
     * Its constraints are re-anchored on every layout pass by globalLayoutListener, and its
     * visibility is set by closeButtonLayoutListener.
     */
    internal val closeButton: ImageView by lazy {
        view.findViewById(R.id.viewPreviewIxmerioCloseButton)
    }

    /**
     * transition view for player mode transition animation
     */
    val transitionView: View get() = transitionImageView


    /**
     * bitmap of current frame of player screen
     */
    val currentBitmap: Bitmap? get () = try {
            // Each read creates a new cached thread pool, reads TextureView.bitmap on that thread
            // and blocks the caller until it finishes. The result is null if the surface is not a
            // TextureView or any exception is thrown. The image view is updated with the result,
            // including null.
            Executors.newCachedThreadPool().submit(Callable {
                    (playerView.videoSurfaceView as? TextureView)?.bitmap
            }).get().also {
                transitionImageView.setImageBitmap(it)
            }
        } catch (e: Exception) {
            null
        }

    /**
     * player mode only. Initializes the player muted and registers the player listener.
     *
     * @see IxmeRioExoPlayer.initializePlayer
     * @see IxmeRioExoPlayer.prepareVideo
     * @see IxmeRioExoPlayer.playVideo
     * @see IxmeRioExoPlayer.pauseVideo
     * @see IxmeRioExoPlayer.releasePlayer
     */
    fun initializePlayer() {
        // Volume 0 keeps the preview muted. init() already initialized the player once, so start()
        // calls this a second time.
        playerView.initializePlayer()
        playerView.setVolume(0f)
        addPlayerListener()
    }

    /**
     * player mode only. Observes the lifecycle of [owner] to play, pause and release the video
     *
     * @param owner Lifecycle owner of [IxmeRioPreview]
     */
    fun setLifecycleObserver(owner: LifecycleOwner) {
        // Removing first keeps repeated calls with the same owner from registering the observer
        // twice.
        owner.lifecycle.removeObserver(observer)
        owner.lifecycle.addObserver(observer)
    }

    /**
     * player mode only. Starting preparation for video playback.
     */
    @JvmOverloads
    fun start(accessKey: String?, campaignKey: String?, referrer: String? = null) {
        // A null key only logs and returns, leaving player and web view untouched.
        if (accessKey == null) {
            context.emptyIxmeRioLog("accessKey")
            return
        }
        if (campaignKey == null) {
            context.emptyIxmeRioLog("campaignKey")
            return
        }

        // Kept for the player_close log in release(). willRedirectCampaign may replace it later.
        this.campaignKey = campaignKey
        // The preview flag is appended as an extra query parameter to whatever URL makeLandingUrl
        // returns.
        val landingUrl = IxmeRio.makeLandingUrl(accessKey, campaignKey, referrer) + "&preview=1"

        initializePlayer()
        // This only loads the web view. Playback starts later, when the web view delivers a stream
        // URL to setLiveStreamUrl.
        start(landingUrl)
    }

    /**
     * player mode only. play the video of the player
     */
    fun play() {
        playerView.playVideo()
    }

    /**
     * player mode only. pause the video of the player
     */
    fun pause() {
        playerView.pauseVideo()
    }

    /**
     * player mode only. stop the video of the player
     */
    fun stop() {
        playerView.stopVideo()
    }

    /**
     * player mode only. release the player, notify [OnCloseListener] and hide the player
     */
    fun release() {
        // The log, the close listener and the hiding all run inside the callback given to
        // releasePlayer. The close button, the web close callback, STATE_ENDED, ON_DESTROY and
        // popup detach all end here.
        playerView.releasePlayer {
            IxmeRio.log(
                    "player_close", IxmeRioLog.Feature.ACTION,
                    campaignKey, mapOf("type" to "preview")
            )
            _onCloseListener?.onClosed(this)
            playerView.visibility = View.GONE
        }
    }


    /**
     * Logs player_start and hands the URL, null included, to the web view. It does not touch the
     * player.
     */
    internal fun start(landingUrl: String?) {
        debug("preview landing url = $landingUrl")
        IxmeRio.log("player_start", IxmeRioLog.Feature.ACTION, mapOf("type" to "preview"))
        ixmerioPlayerPreviewWebView.setLandingUrl(landingUrl)

    }

    /**
     * player mode only. retry streaming player mode
     */
    fun retry() {
        debug("retry : previewStreamUrl=$previewStreamUrl")

        // Reuses the last URL from setLiveStreamUrl. If none was delivered, or a null cleared it,
        // this does nothing.
        val url = previewStreamUrl ?: return
        // Called from onPlayerError, so every player error prepares and plays the stored URL
        // again.
        playerView.prepareVideo(url)
        playerView.playVideo()

    }


    /**
     * Runs once from the init block. It wires the web view callbacks, styles the views, mutes the
     * player and installs touch, close and layout handlers.
     */
    private fun init() {
        ixmerioPlayerPreviewWebView.setListener(object : IxmeRioPlayerPreviewWebView.Listener {
            override fun onWebViewLoadingProgressChanged(progress: Int) {
                debug("loading=${progress}%")
            }

            override fun onWebViewPageFinished() {
                debug("Preview landing finished")
            }

            override fun videoInitialized() {
                debug("Preview VideoInitialized")
            }

            override fun onPosterImage(url: String?) {
                debug("posterImage url = $url")
                // Null or empty poster URLs are ignored, so the background and dim keep their
                // previous state.
                if (url.isNullOrEmpty()) {
                    return
                }
                backgroundImageView.setImage(url)
                // The dim follows canUseCloseButton, the possibly multi-window-adjusted flag, not
                // the raw argument of useCloseButton.
                if (canUseCloseButton) {
                    backgroundTopDim.visibility = View.VISIBLE
                } else {
                    backgroundTopDim.visibility = View.GONE
                }
            }

            override fun setLiveStreamUrl(url: String?) {
                debug("liveStreamUrl = $url")
                // A null URL clears previewStreamUrl so that later retries become no-ops, then
                // stops and hides the player.
                if (url == null) {
                    previewStreamUrl = null
                    playerView.stopVideo()
                    playerView.visibility = View.GONE
                } else {
                    // The URL is stored so that retry() and onPlayerError can replay the same
                    // stream.
                    playerView.prepareVideo(url)
                    previewStreamUrl = url
                    playerView.playVideo()
                    playerView.visibility = View.VISIBLE
                }

            }

            // Web-driven play, pause and close map onto the public play(), pause() and release().
            override fun playVideoByWeb() {
                play()
            }

            override fun pause() {
                this@IxmeRioPreview.pause()
            }

            override fun close() {
                release()
            }

            override fun onAspectRatio(ratio: String) {
                // Without ConstraintLayout params the ratio is neither applied nor reported to the
                // listener.
                val params = previewParent.layoutParams as? LayoutParams ?: return
                params.dimensionRatio = ratio
                // Reassigning the params makes the parent lay out again with the new ratio.
                previewParent.layoutParams = params
                _onDimensionRatioListener?.onRatio(ratio)
            }

            override fun completeConfiguration(completed: Boolean) {
                debug("completeConfiguration=$completed")
            }

            override fun error(code: String, message: String?) {
                debug("onError code=$code, message=$message")
            }

            override fun debugLog(message: String?) {
                debug("debugLog=$message")
            }

            override fun willRedirectCampaign(campaignKey: String) {
                // Updates the key used by the player_close log in release().
                this@IxmeRioPreview.campaignKey = campaignKey
            }

        })
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets transitionView serve as a shared element in an activity transition.
            transitionImageView.transitionName = context.getString(R.string.ixmerio_transition_preview)
        }

        backgroundImageView.setCornerRoundedEnabled(true)
        // The player is ready and muted right after construction, before start() supplies any
        // stream.
        playerView.initializePlayer()
        playerView.setVolume(0f)
        // The web view only supplies data through its callbacks, so it stays hidden.
        ixmerioPlayerPreviewWebView.hide()
        setCornerRounded(playerView)
        setCornerRounded(transitionImageView)
        setCornerRounded(backgroundTopDim)

        // Logs on ACTION_UP and returns false, so the touch still reaches normal click handling.
        setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                IxmeRio.log("preview_to_player_mode", IxmeRioLog.Feature.ACTION)
            }
            return@setOnTouchListener false
        }

        closeButton.setOnClickListener { release() }

        // Only a LifecycleOwner context gets the close-button anchoring. The listener is launched
        // on its lifecycle scope and is removed while the view is detached from its window.
        when (context) {
            is LifecycleOwner -> {
                val contextScope = context as LifecycleOwner
                contextScope.lifecycleScope.launch {
                    addLayoutListener(anchorLayoutListener)
                }
            }
        }
    }

    /**
     * While the close button is visible, its four edges are pinned to the transition image if that
     * is visible, otherwise to the player view. This keeps the button centred over whichever of
     * the two is showing.
     */
    private fun globalLayoutListener(): ViewTreeObserver.OnGlobalLayoutListener {
        return OnGlobalLayoutListener {
            if (closeButton.visibility == View.VISIBLE) {
                val layoutParams = closeButton.layoutParams
                if (layoutParams is LayoutParams) {
                    val id = if (transitionImageView.visibility == View.VISIBLE) {
                        transitionImageView.id
                    } else {
                        playerView.id
                    }
                    layoutParams.topToTop = id
                    layoutParams.bottomToBottom = id
                    layoutParams.leftToLeft = id
                    layoutParams.rightToRight = id

                    debug(
                            "closeButton position change: ${transitionImageView.alpha},${transitionImageView.visibility}"
                    )

                    closeButton.layoutParams = layoutParams
                }
            }
        }
    }

    private fun addPlayerListener() {
        playerView.addListener(playerListener)
    }

    private fun clearPlayerListener() {
        playerView.clearListener()
    }

    /**
     * Registered by addPlayerListener from initializePlayer and ON_START. clearListener on ON_STOP
     * removes it, so these callbacks are silent while stopped.
     */
    private val playerListener = object : IxmeRioExoPlayer.Listener {

        override fun onSurfaceSizeChanged(width: Int, height: Int) {}

        // After the first frame renders, the dim over the video follows canUseCloseButton, just as
        // it does for the poster image.
        override fun onRenderedFirstFrame() {
            if (canUseCloseButton) {
                backgroundTopDim.visibility = View.VISIBLE
            } else {
                backgroundTopDim.visibility = View.GONE
            }
        }

        override fun onVideoSizeChanged(width: Int, height: Int) {}

        override fun onIsPlayingChanged(isPlaying: Boolean) {}

        override fun onPlayWhenReadyChanged(
            playWhenReady: Boolean, reason:
            IxmeRioExoPlayer.PlayWhenReadyChangeReason
        ) {
        }

        override fun onMetadata(obj: JSONObject?) {}

        override fun onMediaItemTransition(uri: Uri?) {}

        override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
            when (state) {
                // When playback ends, release() is launched on the context's lifecycle scope. A
                // context that is not a LifecycleOwner gets no release here.
                IxmeRioExoPlayer.State.STATE_ENDED -> {
                    when (context) {
                        is LifecycleOwner -> {
                            (context as LifecycleOwner).lifecycleScope.launch { release() }
                        }
                    }

                }
                else -> {}
            }
        }

        // Every player error triggers retry(), which replays previewStreamUrl if there is one.
        override fun onPlayerError(error: IxmeRioExoPlayer.PlayerException) {
            retry()
        }
    }

    /**
     * Set and cleared only by setLiveStreamUrl.
     */
    private var previewStreamUrl: String? = null
    /**
     * Defaults to false, so the dim stays hidden until useCloseButton enables it.
     */
    private var canUseCloseButton: Boolean = false
    /**
     * Starts empty until start() or willRedirectCampaign sets it.
     */
    private var campaignKey = ""
    /**
     * Anchors the close button on layout passes while the view is attached.
     */
    private val anchorLayoutListener: OnGlobalLayoutListener = globalLayoutListener()
    /**
     * The close button visibility listener from the latest useCloseButton call, if any.
     */
    private var currentCloseButtonListener: OnGlobalLayoutListener? = null
    /**
     * @suppress
     */
    fun useCloseButton(useCloseButton: Boolean) {
        // Below API 24 the flag equals the argument. From API 24, a false request still becomes
        // true when the context is an Activity in multi-window mode. For example,
        // useCloseButton(false) in split screen sets canUseCloseButton to true.
        canUseCloseButton = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            useCloseButton
        } else {
            if (useCloseButton) {
                true
            } else {
                if (context is Activity) {
                    (context as Activity).isInMultiWindowMode
                } else {
                    false
                }
            }
        }

        // For a LifecycleOwner context, each call replaces the layout listener that sets the close
        // button from canUseCloseButton. Any other context only sets the dim from the raw argument
        // and leaves the close button's visibility as it is.
        when (context) {
            is LifecycleOwner -> {
                val contextScope = context as LifecycleOwner
                contextScope.lifecycleScope.launch {
                    val listener = closeButtonLayoutListener(canUseCloseButton)
                    currentCloseButtonListener?.let { viewTreeObserver.removeOnGlobalLayoutListener(it) }
                    currentCloseButtonListener = listener
                    viewTreeObserver.addOnGlobalLayoutListener(listener)
                }
            }
            else -> {
                if (useCloseButton) {
                    backgroundTopDim.visibility = View.VISIBLE
                } else {
                    backgroundTopDim.visibility = View.GONE
                }
            }
        }
    }

    /**
     * The visibility is reapplied on every global layout pass, so it overrides other changes to
     * the button's visibility.
     */
    private fun closeButtonLayoutListener(useCloseButton: Boolean): OnGlobalLayoutListener {
        return OnGlobalLayoutListener {
            if (useCloseButton) {
                closeButton.visibility = View.VISIBLE
            } else {
                closeButton.visibility = View.GONE
            }

        }
    }

    /**
     * ON_START re-registers the player listener and plays. ON_STOP drops the listener before
     * pausing. ON_DESTROY releases the player.
     */
    private val observer: LifecycleEventObserver =
            LifecycleEventObserver { owner: LifecycleOwner, event: Lifecycle.Event ->
                when (event) {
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
                    else -> { }
                }
            }

    /**
     * Placed after every property initializer, so that observer, playerListener and the state
     * fields exist before init() and its callbacks use them.
     */
    init {
        init()
    }

    private fun setCornerRounded(targetView: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // clips the view to a rounded rectangle
            targetView.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    // The corner radius is 8dp converted to pixels. A display density of 2.0 gives
                    // 16px. The outline follows the view's current size.
                    outline.setRoundRect(0, 0, view.width, view.height, 8f * view.resources.displayMetrics.density)
                }
            }
            targetView.clipToOutline = true
        }
    }

    private fun addLayoutListener(listener: OnGlobalLayoutListener) {
        viewTreeObserver.removeOnGlobalLayoutListener(listener)
        viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (context is LifecycleOwner) {
            addLayoutListener(anchorLayoutListener)
        }
        currentCloseButtonListener?.let { addLayoutListener(it) }
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnGlobalLayoutListener(anchorLayoutListener)
        currentCloseButtonListener?.let { viewTreeObserver.removeOnGlobalLayoutListener(it) }
        super.onDetachedFromWindow()
    }

    /**
     * A lambda is always installed, even for a null listener, which makes the view clickable. The
     * analytics source is set to SDK_PREVIEW before the caller's listener runs.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        super.setOnClickListener { view ->
            listener?.let {
                IxmeRio.setFromForAnalytics(IxmeRioAnalytics.From.SDK_PREVIEW)
                it.onClick(view)
            }
        }
    }

    companion object {
        /**
         * @suppress
         */
        @JvmStatic
        fun showPopup(data: IxmeRioPreviewData) {
            // Inflates the wrapper layout without a parent and finds the nested preview. Callbacks
            // from innerShowPopup then drive the preview.
            val inflater = data.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val popupView: View = inflater.inflate(R.layout.view_preview_wrapper_ixmerio, null)
            val preview = popupView.findViewById<IxmeRioPreview>(R.id.preview)
            // The access key comes first, then the campaign key.
            val keyPair = listOf(data.accessKey, data.campaignKey)
            // canTransition is always passed as false here, whatever data.canTransition holds.
            IxmeRioBasePreview.innerShowPopup(
                    activity = data.activity,
                    height = data.height,
                    width = data.width,
                    keyPair = keyPair,
                    top = data.marginTop,
                    bottom = data.marginBottom,
                    left = data.marginLeft,
                    right = data.marginRight,
                    canTransition = false,
                    canVibrated = data.canVibrated,
                    canEnabledSwipeOutGesture = data.enabledSwipeOut,
                    previewPositionConfig = data.position,
                    onClickListener = data.onClickListener,
                    view = popupView,
                    callback = { _, _, _ ->
                        preview.useCloseButton(data.useCloseButton)
                        preview.start(data.accessKey, data.campaignKey, data.referrer)
                    },
                    inflaterFinished = { _ ->
                        preview.initializePlayer()
                    },
                    eventFinished = { attach: Boolean, _: View ->
                        (preview.context as? LifecycleOwner)?.let { owner ->
                            if (attach) {
                                // On attach, the popup ties playback to the activity lifecycle. On
                                // detach, it removes the observer before releasing, so no later
                                // ON_DESTROY calls release() a second time through it.
                                preview.setLifecycleObserver(owner)
                                debug("addonAttachedToWindow")
                            } else {
                                owner.lifecycle.removeObserver(preview.observer)
                                preview.release()
                                debug("addonDetachedFromWindow")
                            }
                        }
                    },
                    closeButtonFinished = { imageView, _ ->
                        preview.setOnCloseListener(object : OnCloseListener {
                            // A release inside the preview, from the close button, the end of
                            // playback or the web view, clicks the popup's close image so the
                            // popup handles its own dismissal.
                            override fun onClosed(preview: IxmeRioPreview) {
                                imageView.performClick()
                            }
                        })
                    },
                    muteButtonFinished = { _ ->
                        preview.setOnClickListener(data.onClickListener)
                    }
            )
        }

        /**
         * player mode popup branch only. show popup as player mode.
         *
         * ```
         * IxmeRioPreview.showPopup(
         *  tutorialActivity,
         *  accessKey = ACCESS_KEY,
         *  campaignKey = CAMPAIGN_KEY,
         *  height = 200,
         *  width = 200,
         *  marginTop = 300,
         *  marginBottom = 0,
         *  marginLeft = 0,
         *  marginRight = 0,
         *  canVibrated = true,
         *  useCloseButton = false,
         *  position = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT,
         *  referrer = null,
         *  listener = null
         * )
         * ```
         *
         * @param activity Activity to add a popup
         * @param accessKey Integration key for your applications
         * @param campaignKey campaignKey what caller want to select
         * @param height the minimum value is 1
         * @param width the minimum value is 1
         * @param marginTop the margin of top position
         * @param marginBottom the margin of bottom position
         * @param marginLeft the margin of left position
         * @param marginRight the margin of right position
         * @param canVibrated if it is true, popup is available with feedback vibration
         * @param useCloseButton if it is true, popup will overlap a close button.
         * @param position position of popup
         * @param referrer referrer to deliver remark
         * @param listener set a [View.OnClickListener] to handle the click event of the popup
         *
         */
        @JvmStatic
        fun showPopup(
                activity: Activity,
                accessKey: String,
                campaignKey: String,
                @IntRange(from = 1) height: Int,
                @IntRange(from = 1) width: Int,
                marginTop: Int,
                marginBottom: Int,
                marginLeft: Int,
                marginRight: Int,
                canTransition: Boolean = true,
                canVibrated: Boolean = true,
                useCloseButton: Boolean = false,
                position: IxmeRioPreviewPositionConfig = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT,
                referrer: String? = null,
                listener: View.OnClickListener? = null
        ) {
            // Copies the arguments into IxmeRioPreviewData and defers to the overload above.
            showPopup(
                    IxmeRioPreviewData(activity, accessKey, campaignKey).apply {
                        this.height = height
                        this.width = width
                        this.marginTop = marginTop
                        this.marginBottom = marginBottom
                        this.marginLeft = marginLeft
                        this.marginRight = marginRight
                        this.canTransition = canTransition
                        this.canVibrated = canVibrated
                        this.useCloseButton = useCloseButton
                        this.position = position
                        this.referrer = referrer
                        this.onClickListener = listener
                    }
            )
        }

        /**
         * player mode popup branch only. hide the popup which is already added to activity.
         */
        @JvmStatic
        fun hidePopup() {
            // Removes the popup through IxmeRioBasePreview. Release happens through the detach
            // branch of eventFinished.
            IxmeRioBasePreview.innerHidePopup()
        }
    }
}
