/*
 * Shows a short-form clip as a floating preview and reports what the user does with it. The view
 * holds two players: an ExoPlayer view for NORMAL cards and a YouTube web view for YOUTUBE cards.
 * Every playback, mute, position and release call picks between them by `type`, so type has to be
 * set before start(). The companion's public showPopup fetches shorts (related first, then by id),
 * turns their cards into (srn, URL) pairs, configures a preview and passes it to
 * IxmeRioBasePreview.innerShowPopup, whose callbacks start, pause, release, open the viewer
 * activity on click and report dismissal. Events go to handler.onEvent when isNativeEventTrace is
 * true and to IxmeRioShortformBridgeInterface otherwise, and mute state is shared through isMuted,
 * whose setter drives the player and which the optional volume-key observer flips.
 */
package cloud.ixmerio.sdk.shorts

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.annotation.FloatRange
import androidx.annotation.IntRange
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.drawToBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioBasePreview
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.extension.appendQueryParameters
import cloud.ixmerio.sdk.common.extension.emptyIxmeRioLog
import cloud.ixmerio.sdk.common.extension.getPackageInfo
import cloud.ixmerio.sdk.common.extension.setCornerRounded
import cloud.ixmerio.sdk.common.utils.IxmeRioVolumeObserver
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.IxmeRioShortformServiceImpl
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCardType
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformSDKConfig
import cloud.ixmerio.sdk.network.response.IxmeRioShortsResultSource
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A ConstraintLayout that inflates its own layout and hosts both players. Only the backend
 * matching `type` is ever driven, so a preview whose type is null shows posters at most.
 */
@SuppressLint("ClickableViewAccessibility")
@Keep
class IxmeRioShortformPreview @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attributeSet, defStyleAttr), IxmeRioShortformMessageListener {

    /**
     * Called from releaseVideo() after the active player is released. It fires on each release,
     * whether it comes from the close button, a lifecycle ON_DESTROY, a YouTube error or a popup
     * callback.
     */
    @Keep
    interface OnCloseListener {
        fun onClosed(view: IxmeRioShortformPreview)
    }

    /**
     * Inflates the layout with this view as root and attaches it. Every child lookup below goes
     * through it, so the first child access, made in init(), triggers the inflation.
     */
    private val view by lazy {
        LayoutInflater.from(context).inflate(R.layout.view_short_form_preview_ixmerio, this, true)
    }

    private val previewParent by lazy {
        view.findViewById<ConstraintLayout>(R.id.viewShortsPreviewParent)
    }
    /**
     * ExoPlayer view for NORMAL cards. start() prepares one media item per entry of
     * previewStreamUrls in the same order, which lets currentShortform map a media index back to
     * an srn.
     */
    internal val playerView by lazy {
        view.findViewById<IxmeRioExoPlayer>(R.id.viewShortsPreviewVideo)
    }

    /**
     * Web-based player for YOUTUBE cards; it gets a single video from start() and its page URL
     * from showYoutubeComponent().
     */
    private val youtubeView by lazy {
        view.findViewById<IxmeRioShortformYoutubeView>(R.id.viewShortsPreviewYoutube)
    }

    /**
     * Filled from the poster URL in start() and overwritten with the captured frame by
     * getCurrentBitmap(); for YouTube, that method renders this view itself.
     */
    private val posterImageView by lazy { view.findViewById<ImageView>(R.id.viewShortsPreviewPoster) }
    /**
     * Carries the transition name set in init() and shows the same poster as posterImageView;
     * getTransitionView() returns it.
     */
    private val transitionImageView by lazy { view.findViewById<ImageView>(R.id.viewShortsPreviewTransitionImageView) }
    /**
     * Made visible or hidden together with the close button by useCloseButton(), and again by the
     * YouTube initialize listener.
     */
    internal val backgroundTopDim by lazy { view.findViewById<View>(R.id.viewShortsBackgroundTopDim) }
    /**
     * Its visibility follows canUseCloseButton and is applied on a global layout pass; its click
     * handling is wired in init().
     */
    internal val closeButton by lazy { view.findViewById<ImageView>(R.id.viewShortsCloseButton) }

    /**
     * Stored by the companion's showPopup; the click and dismiss callbacks there forward the
     * parentSrn argument itself to the viewer and ShowPopupOnHidden.
     */
    @Keep
    var parentSrn: String? = null

    /**
     * Chooses the event channel for the close button: true reports PREVIEW_CLOSE through
     * handler.onEvent, false sends a bridge message.
     */
    @Keep
    var isNativeEventTrace = false

    /**
     * The setter applies the value to the active backend before storing it. While type is null the
     * player is left alone, and the stored value is applied later by initVideoPlayer().
     */
    @Keep
    var isMuted = true
        set(value) {
            when (value) {
                true -> setVideoMute()
                false -> setVideoUnmute()
            }
            field = value
        }

    /**
     * Added to the YouTube page URL as its own query parameter, cut to its first 1024 characters.
     */
    @Keep
    var referrer: String? = null

    /**
     * Selects the backend for every playback method. With null or any other value, they return 0
     * or false, or do nothing.
     */
    @Keep
    var type: IxmeRioShortformCardType? = null

    /**
     * Filled by the companion's showPopup; currentShortform() searches it by srn.
     */
    internal val shortsList = mutableListOf<IxmeRioShortformData>()

    private var _onCloseListener: OnCloseListener? = null

    @Keep
    fun getOnCloseListener(): OnCloseListener? = _onCloseListener

    /**
     * Takes a non-null listener and replaces any previous one; getOnCloseListener() returns null
     * until this is called.
     */
    @Keep
    fun setOnCloseListener(onCloseListener: OnCloseListener) {
        _onCloseListener = onCloseListener
    }

    /**
     * Receives native events when isNativeEventTrace is true; while it is null those events are
     * dropped without error.
     */
    @Keep
    var handler: IxmeRioShortformHandler? = null

    /**
     * Enabling registers a content observer on Settings.System.CONTENT_URI and its descendants,
     * whose callbacks flip isMuted; disabling unregisters it. onDetachedFromWindow also
     * unregisters the observer but leaves this field unchanged.
     */
    @Keep
    var isEnabledVolumeKey: Boolean = false
        set(value) {
            if (value) {
                // An observer is already registered, so the setter returns before the field
                // assignment; the field is already true in that case.
                if (volumeObserver != null) return
                // When the context is not a LifecycleOwner, no observer is created, yet the field
                // below still becomes true.
                val scope = (context as? LifecycleOwner)?.lifecycleScope
                if (scope != null) {
                    volumeObserver = IxmeRioVolumeObserver(
                        context,
                        {
                            // The callbacks launch on the scope instead of changing state
                            // directly, so isMuted and the event run on that scope and stop once
                            // the owner is destroyed.
                            scope.launch {
                                videoUnmutedCallback(Unit)
                            }
                        },
                        {
                            scope.launch {
                                videoMutedCallback(Unit)
                            }
                        }
                    ).also {
                        context.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, it)
                    }
                }
            } else {
                volumeObserver?.let {
                    context.contentResolver.unregisterContentObserver(it)
                    volumeObserver = null
                }
            }

            field = value
        }
    // srn, video url
    internal val previewStreamUrls = mutableListOf<Pair<String?, String>>()

    /**
     * The item behind the current stream. The media index counts one stream per card, so the item
     * is the one whose srn the stream carries (null when none matches).
     */
    internal fun currentShortform(list: List<IxmeRioShortformData> = shortsList): IxmeRioShortformData? {
        // Example: previewStreamUrls [(A,u1),(A,u2),(B,u3)] with media index 2 gives srn B, then
        // the first item with srn B. For YouTube the index is always 0, so the first pair decides.
        // An index past the end or a null srn gives null.
        val srn = previewStreamUrls.getOrNull(getCurrentMediaItemIndex())?.first ?: return null
        return list.firstOrNull { it.srn == srn }
    }

    private var volumeObserver: IxmeRioVolumeObserver? = null

    /**
     * Setting isMuted also unmutes the player through its setter.
     */
    internal val videoUnmutedCallback: (Unit) -> Unit = {
        isMuted = false
        handler?.onEvent(
            context,
            null,
            "VIDEO_UNMUTED",
            IxmeRioShortformMessageShortsInNative(
                currentShortform(),
                playerView.getCurrentMediaItemIndex()
            ).toMap()
        )
    }

    /**
     * Counterpart of videoUnmutedCallback: stores true through the setter, which silences the
     * active player, then reports VIDEO_MUTED with the current item and the ExoPlayer's media
     * index.
     */
    internal val videoMutedCallback: (Unit) -> Unit = {
        isMuted = true
        handler?.onEvent(
            context,
            null,
            "VIDEO_MUTED",
            IxmeRioShortformMessageShortsInNative(
                currentShortform(),
                playerView.getCurrentMediaItemIndex()
            ).toMap()
        )
    }

    /**
     * Runs during construction, before playerListener and observer below are initialized, and
     * while type is still null.
     */
    init {
        init()
    }

    /**
     * Loops the clip at its end, prepares the URLs again on a playback error and reports
     * PREVIEW_SHOWN on each media item.
     */
    private val playerListener = IxmeRioShortformPreviewPlayerListener(this, context)

    private val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> {
                addPlayerListener()
                playVideo()
            }

            Lifecycle.Event.ON_STOP -> {
                clearPlayerListener()
                pauseVideo()
            }

            Lifecycle.Event.ON_DESTROY -> {
                releaseVideo()
            }

            else -> {
            }
        }
    }

    /**
     * Sets up what does not depend on data: the transition name, the initial mute state, the close
     * click and a one-shot close-button visibility pass. With type still null, initVideoPlayer()
     * here reaches only no-op branches; start() calls it again.
     */
    private fun init() {
        // transitionName needs API 21. It is set from R.string.ixmerio_transition_preview so a
        // transition can pair this image with a view of the same name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            transitionImageView.transitionName = context.getString(R.string.ixmerio_transition_preview)
        }
        initVideoPlayer()
        closeButton.setOnClickListener {
            // The item is read before releaseVideo() so the report names the clip that was
            // showing; the native report itself runs later in a coroutine.
            val item = currentShortform()
            if (isNativeEventTrace) {
                (context as? LifecycleOwner)?.lifecycleScope?.launch {
                    handler?.onEvent(
                        context,
                        this@IxmeRioShortformPreview,
                        "PREVIEW_CLOSE",
                        IxmeRioShortformMessageShortsInNative(
                            item,
                            playerView.getCurrentMediaItemIndex()
                        ).toMap()
                    )
                }
            } else {
                // Bridge mode sends only the item; releaseVideo() below runs in both modes.
                IxmeRioShortformBridgeInterface.sendMessage(
                    IxmeRioShortformCustomerSendingMessage.ON_CLICK_SHORTFORM_PREVIEW_CLOSE,
                    IxmeRioShortformMessageOnClickShortformPreviewClose(
                        item
                    )
                )
            }
            releaseVideo()
        }
        (context as? LifecycleOwner)?.lifecycleScope?.launch {
            // The listener removes itself on its first call, so the visibility is set once, after
            // the first layout that follows the launch.
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    closeButton.visibility = if (canUseCloseButton) View.VISIBLE else View.GONE
                }
            })
        }
    }

    /**
     * Paired with clearPlayerListener(): start() and ON_START add the listener, and ON_STOP clears
     * it, so looping and error retry are off while stopped.
     */
    private fun addPlayerListener() {
        playerView.addListener(playerListener)
    }

    private fun clearPlayerListener() {
        playerView.clearListener()
    }

    /**
     * Loads the YouTube page into webView. Each missing level of IxmeRioNetwork.shortsConfig
     * (config, sdk, youtubeUrl) clears the view and stops, as does any exception. The URL carries
     * the payload from appendShortformQueryParameter with youtubeId added, and the load is skipped
     * while the view has no parent.
     */
    private fun showYoutubeComponent(webView: IxmeRioShortformYoutubeView?) {
        webView ?: return
        try {
            val config = IxmeRioNetwork.shortsConfig ?: return webView.clearView()
            val sdk = config.sdk ?: return webView.clearView()
            val url = sdk.youtubeUrl ?: return webView.clearView()
            val uri = Uri.parse(url).buildUpon().appendShortformQueryParameter(
                webView.context,
                mapOf(
                    "youtubeId" to youtubeView.youtubeId
                )
            )
            if (webView.parent != null) {
                webView.loadUrl(uri.toString())
            }
        } catch (throwable: Throwable) {
            webView.clearView()
        }
    }

    /**
     * Adds a single "payload" query parameter holding the JSON object as a string, plus "referrer"
     * when it is set. Custom entries are put after the base keys, so a custom key replaces a base
     * key of the same name and a null custom value removes it.
     */
    private fun Uri.Builder.appendShortformQueryParameter(
        context: Context,
        custom: Map<String, Any?>
    ): Uri.Builder {
        // JSONObject.put with a null value removes the key, so unset IxmeRioCommon fields are
        // left out of the payload. gaId repeats adIdentifier.
        val json = run {
            JSONObject()
                .put("ak", IxmeRioCommon.getAccessKey())
                .put("userJWT", IxmeRioCommon.getAuthToken())
                .put("guestUid", IxmeRioCommon.getGuestUid())
                .put("adIdentifier", IxmeRioCommon.getAdIdentifier())
                .put("gaId", IxmeRioCommon.getAdIdentifier())
                .put("anonId", IxmeRioCommon.getAnonId())
                .put("ceId", IxmeRioCommon.getCeId())
                .put("eSlSid", IxmeRioCommon.makeIxmerioSeesionId())
                .put("utm_source", IxmeRioCommon.getUtmSource())
                .put("utm_medium", IxmeRioCommon.getUtmMedium())
                .put("utm_campaign", IxmeRioCommon.getUtmCampaign())
                .put("utm_content", IxmeRioCommon.getUtmContent())
                .put("appVersion", context.getPackageInfo().versionName)
                .put("sdkVersion", "1.8.3")
        }
        custom.forEach { json.put(it.key, it.value) }
        return this
            .appendQueryParameter("payload", json.toString())
            .apply { referrer?.let { appendQueryParameter("referrer", it.take(1024)) } }
    }

    /**
     * Sets up the backend for type and then applies isMuted. NORMAL starts at volume 0 and YouTube
     * starts muted, so the final mute state comes only from the isMuted branch. A null type
     * reaches only the no-op mute calls.
     */
    private fun initVideoPlayer() {
        when (type) {
            IxmeRioShortformCardType.NORMAL -> {
                playerView.initializePlayer(true)
                playerView.setVolume(0f)
            }

            IxmeRioShortformCardType.YOUTUBE -> {
                youtubeView.initData()
                youtubeView.setVideoMute()
            }

            else -> {}
        }
        if (isMuted) {
            setVideoMute()
        } else {
            setVideoUnmute()
        }
    }

    /**
     * Only the ExoPlayer holds a playlist; a YouTube preview plays one video, so its index is
     * always 0.
     */
    internal fun getCurrentMediaItemIndex(): Int {
        return when (type) {
            IxmeRioShortformCardType.NORMAL -> {
                playerView.getCurrentMediaItemIndex()
            }

            else -> 0
        }
    }


    /**
     * Playback position of the active backend; 0 when type is null or of another kind.
     */
    internal val currentPosition: Long
        get() {
            return when (type) {
                IxmeRioShortformCardType.NORMAL -> {
                    playerView.getCurrentPosition()
                }

                IxmeRioShortformCardType.YOUTUBE -> {
                    youtubeView.currentTime
                }

                else -> 0L
            }
        }
    private val duration: Long
        get() {
            return when (type) {
                IxmeRioShortformCardType.NORMAL -> {
                    playerView.getDuration()
                }

                IxmeRioShortformCardType.YOUTUBE -> {
                    youtubeView.currentTime
                }

                else -> 0L
            }
        }

    private val isPlaying: Boolean
        get() {
            return when (type) {
                IxmeRioShortformCardType.NORMAL -> {
                    playerView.isPlaying()
                }

                IxmeRioShortformCardType.YOUTUBE -> {
                    youtubeView.isPlaying
                }

                else -> false
            }
        }

    /**
     * Reads the ratio from the inner parent's ConstraintLayout params; null when the params are of
     * another kind or no ratio is set.
     */
    @Keep
    fun getDimensionRatio(): String? {
        return (previewParent.layoutParams as? LayoutParams)?.dimensionRatio
    }

    /**
     * Clips every layer (both players, the poster, the transition image and the top dim) with the
     * same radius so their corners match; the popup initializer calls it before start().
     */
    @Keep
    fun setRadius(@FloatRange(from = 0.0) radius: Float) {
        playerView.setCornerRounded(radius)
        youtubeView.setCornerRounded(radius)
        posterImageView.setCornerRounded(radius)
        transitionImageView.setCornerRounded(radius)
        backgroundTopDim.setCornerRounded(radius)
    }


    /**
     * Dispatches to the active backend. Like pauseVideo(), setVideoMute() and setVideoUnmute(), it
     * does nothing while type is null.
     */
    internal fun playVideo() {
        when (type) {
            IxmeRioShortformCardType.NORMAL -> {
                playerView.playVideo()
            }

            IxmeRioShortformCardType.YOUTUBE -> {
                youtubeView.playVideo()
            }

            else -> {}
        }
    }

    internal fun pauseVideo() {
        when (type) {
            IxmeRioShortformCardType.NORMAL -> {
                playerView.pauseVideo()
            }

            IxmeRioShortformCardType.YOUTUBE -> {
                youtubeView.pauseVideo()
            }

            else -> {}
        }
    }

    /**
     * NORMAL mutes with volume 0 and unmutes with volume 1, so an unmute always returns to full
     * volume.
     */
    private fun setVideoMute() {
        when (type) {
            IxmeRioShortformCardType.NORMAL -> {
                playerView.setVolume(0f)
            }

            IxmeRioShortformCardType.YOUTUBE -> {
                youtubeView.setVideoMute()
            }

            else -> {}
        }
    }

    private fun setVideoUnmute() {
        when (type) {
            IxmeRioShortformCardType.NORMAL -> {
                playerView.setVolume(1f)
            }

            IxmeRioShortformCardType.YOUTUBE -> {
                youtubeView.setVideoUnmute()
            }

            else -> {}
        }
    }

    private fun seekTo(position: Long) {
        when (type) {
            IxmeRioShortformCardType.NORMAL -> {
                playerView.seekTo(playerView.getCurrentMediaItemIndex(), position)
            }

            IxmeRioShortformCardType.YOUTUBE -> {
                youtubeView.seekTo(position)
            }

            else -> {}
        }
    }

    /**
     * NORMAL notifies the close listener and hides the player from releasePlayer's callback;
     * YouTube rewinds to 0, releases, notifies and hides right away. Each call notifies again.
     * With a null type nothing happens, not even the notification.
     */
    internal fun releaseVideo() {
        when (type) {
            IxmeRioShortformCardType.NORMAL -> {
                playerView.releasePlayer {
                    _onCloseListener?.onClosed(this)
                    playerView.visibility = View.GONE
                }
            }

            IxmeRioShortformCardType.YOUTUBE -> {
                youtubeView.seekTo(0)
                youtubeView.release()
                _onCloseListener?.onClosed(this)
                youtubeView.visibility = View.GONE
            }

            else -> {}
        }
    }

    /**
     * Only the YouTube view is destroyed here; the popup's destroy callback calls this, while the
     * ExoPlayer is freed through releaseVideo().
     */
    internal fun destroy() {
        youtubeView.destroy()
    }

    /**
     * The returned image carries the transition name set in init() and the poster loaded in
     * start().
     */
    @Keep
    fun getTransitionView(): View {
        return transitionImageView
    }

    /**
     * Captures the current frame and returns null on any failure or with no type. NORMAL reads the
     * TextureView's bitmap in a task on a new cached thread pool, waits for it with get(), and
     * puts it in the poster view so the still stays shown; a surface that is not a TextureView
     * gives null. YouTube renders the poster view, which throws and gives null before that view is
     * laid out.
     */
    @Keep
    fun getCurrentBitmap(): Bitmap? {
        return when (type) {
            IxmeRioShortformCardType.NORMAL -> {
                try {
                    val bmp = Executors.newCachedThreadPool().submit(Callable {
                        return@Callable (playerView.videoSurfaceView as? TextureView)?.bitmap?.also {
                            try {
                                // Failures of the config change or the prepare step are ignored,
                                // and the bitmap is returned as read.
                                it.setConfig(Bitmap.Config.ARGB_8888)
                                it.prepareToDraw()
                            } catch (_: Exception) {
                            }
                        }
                    }).get()
                    posterImageView.setImageBitmap(bmp)
                    bmp
                } catch (e: Exception) {
                    null
                }
            }

            IxmeRioShortformCardType.YOUTUBE -> {
                try {
                    posterImageView.drawToBitmap()
                } catch (e: Exception) {
                    null
                }
            }

            else -> {
                return null
            }
        }
    }

    /**
     * Replaces the stream list, loads the poster, then starts the backend chosen by type, so type
     * must be set first. An empty list logs and returns, leaving the previous URLs and playback in
     * place. NORMAL prepares every URL as one playlist in list order; YouTube uses only the first
     * pair, together with videoId.
     */
    @Keep
    fun start(videoUrls: List<Pair<String?, String>>, posterUrl: String?, videoId: String?) {
        if (videoUrls.isEmpty()) return context.emptyIxmeRioLog("videoUrl")
        previewStreamUrls.clear()
        previewStreamUrls += videoUrls
        // Both images get the same poster so the transition image matches what the preview showed.
        posterUrl?.let {
            Glide.with(this).load(it).optionalCenterCrop().into(posterImageView)
            Glide.with(this).load(it).optionalCenterCrop().into(transitionImageView)
        }
        when (type) {
            IxmeRioShortformCardType.NORMAL -> {
                initVideoPlayer()
                // The listener is added before preparing, so the first media item is reported
                // and errors during preparation are retried too.
                addPlayerListener()
                playerView.prepareVideos(videoUrls.map { it.second })
                playerView.playVideo()
            }

            IxmeRioShortformCardType.YOUTUBE -> {
                youtubeView.setData(videoUrls.firstOrNull()?.first, videoUrls.firstOrNull()?.second, videoId)
                showYoutubeComponent(youtubeView)
                youtubeView.setPoster(Glide.with(this), posterUrl)
                // Runs once the YouTube view reports it is initialized: reapplies the mute state,
                // plays, and shows the top dim only when the close button is enabled.
                youtubeView.setOnInitializeListener {
                    initVideoPlayer()
                    youtubeView.playVideo()
                    if (canUseCloseButton) {
                        backgroundTopDim.visibility = View.VISIBLE
                    } else {
                        backgroundTopDim.visibility = View.GONE
                    }
                }
                // A YouTube error releases the view, which hides it and notifies the close
                // listener.
                youtubeView.setOnErrorListener {
                    releaseVideo()
                }
            }

            else -> {
            }
        }
    }

    /**
     * Removing first makes a repeated call register afresh. The lifecycle then replays events up
     * to the owner's current state, so a started owner at once triggers ON_START, which adds the
     * listener and starts playback.
     */
    @Keep
    fun setLifecycleObserver(owner: LifecycleOwner) {
        owner.lifecycle.removeObserver(observer)
        owner.lifecycle.addObserver(observer)
    }

    /**
     * Read by the close-button layout pass in init() and by the YouTube initialize listener to
     * decide on the top dim.
     */
    internal var canUseCloseButton = false

    /**
     * Stores the flag at once but applies close-button and dim visibility on the next global
     * layout, launched on the context's lifecycleScope. Without a LifecycleOwner context, only the
     * flag changes.
     */
    @Keep
    fun useCloseButton(canUse: Boolean) {
        canUseCloseButton = canUse
        (context as? LifecycleOwner)?.lifecycleScope?.launch {
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    closeButton.visibility = if (canUse) View.VISIBLE else View.GONE
                    backgroundTopDim.visibility = if (canUse) View.VISIBLE else View.GONE
                }
            })
        }
    }

    /**
     * Wraps l so super always gets a non-null listener; when l is null, clicks do nothing.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        super.setOnClickListener {
            l?.onClick(it)
        }
    }

    /**
     * Unregisters the volume observer but keeps isEnabledVolumeKey as it is; setting it to true
     * again registers a new observer because volumeObserver is now null.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        volumeObserver?.let {
            context.contentResolver.unregisterContentObserver(it)
            volumeObserver = null
        }
    }


    companion object {

        /**
         * Throws NOT_INITIALIZED_CONFIG when the config has no sdk section.
         */
        internal suspend fun fetchSdkConfig(): IxmeRioShortformSDKConfig {
            return IxmeRioNetwork.getSafeShortsConfig().sdk
                ?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CONFIG)
        }

        // Tries related shorts first and falls back to the requested shorts id.
        internal suspend fun fetchShortsData(
            accessKey: String,
            data: IxmeRioShortformPreviewData?
        ): IxmeRioShortsResultSource {
            // A failing related call counts as no result, so the direct request is tried. With
            // null data, the related call gets a null request and the direct call an empty id
            // list.
            val service = IxmeRioShortformServiceImpl()
            val related = runCatching {
                service.related(accessKey, data?.toRequest())
            }.getOrNull()
            if (related != null && !related.shortsList.isNullOrEmpty()) {
                return IxmeRioShortsResultSource.Related(related)
            }
            val direct = runCatching {
                service.get(accessKey, listOfNotNull(data?.shortsId))
            }.getOrNull()
            if (direct != null && !direct.shortsList.isNullOrEmpty()) {
                return IxmeRioShortsResultSource.Direct(direct)
            }
            // Reached when both sources fail or return no shorts; a cancelled caller gets its
            // cancellation, which runCatching swallowed, and not this error.
            currentCoroutineContext().ensureActive()
            throw IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_FETCH_DATA)
        }

        /**
         * Fetches shorts and shows them in a popup with native event tracing, a muted start and
         * volume keys enabled. It returns silently without an access key, when the activity is not
         * a LifecycleOwner, or when the fetch throws. The other settings come from
         * IxmeRioShortformPreviewInternalData.
         */
        @JvmStatic
        @JvmOverloads
        fun showPopup(
            activity: Activity,
            data: IxmeRioShortformPreviewData?,
            onClickListener: View.OnClickListener? = null,
        ) {
            val accessKey = IxmeRioCommon.getAccessKey() ?: return
            val isNativeEventTrace = true
            val isMuted = true
            val isEnabledVolumeKey = true
            (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                val result = runCatching {
                    fetchShortsData(accessKey, data)
                }.getOrNull() ?: return@launch
                // Any other result kind gives null, and the private showPopup then shows nothing.
                val shortsList = when (result) {
                    is IxmeRioShortsResultSource.Related -> result.response.shortsList
                    is IxmeRioShortsResultSource.Direct -> result.response.shortsList
                    else -> null
                }
                showPopup(
                    IxmeRioShortformPreviewInternalData(
                        activity = activity,
                        accessKey = accessKey,
                        shortsList = shortsList
                    ).also {
                        it.isNativeEventTrace = isNativeEventTrace
                        it.isMuted = isMuted
                        it.isEnabledVolumeKey = isEnabledVolumeKey
                        it.onClickListener = onClickListener
                    }
                )
            }
        }

        /**
         * Unpacks the internal data into the arguments of the private overload.
         */
        internal fun showPopup(data: IxmeRioShortformPreviewInternalData) {
            showPopup(
                activity = data.getActivity(),
                shortsList = data.getData(),
                height = data.height,
                width = data.width,
                marginTop = data.marginTop,
                marginBottom = data.marginBottom,
                marginLeft = data.marginLeft,
                marginRight = data.marginRight,
                radius = data.radius,
                isAutoClosed = data.isAutoClosed,
                canTransition = data.canTransition,
                canVibrated = data.canVibrated,
                useCloseButton = data.useCloseButton,
                enabledSwipeOut = data.enabledSwipeOut,
                isMuted = data.isMuted,
                isEnabledVolumeKey = data.isEnabledVolumeKey,
                useCustomAction = data.useCustomAction,
                relatedData = data.relatedData,
                isNativeEventTrace = data.isNativeEventTrace,
                position = data.position,
                parentSrn = data.parentSrn,
                referrer = data.referrer,
                handler = data.handler,
                onClickListener = data.onClickListener
            )
        }

        @JvmStatic
        fun hidePopup() {
            IxmeRioBasePreview.innerHidePopup()
        }

        /**
         * Builds and shows the popup: inflates the wrapper layout, configures the preview inside
         * it and hands it to innerShowPopup with callbacks. Nothing is shown when the wrapper
         * lacks the preview view, when shortsList is null or empty, or when the first short has no
         * player type.
         */
        private fun showPopup(
            activity: Activity,
            shortsList: List<IxmeRioShortformData>?,
            @IntRange(from = 1) height: Int,
            @IntRange(from = 1) width: Int,
            marginTop: Int,
            marginBottom: Int,
            marginLeft: Int,
            marginRight: Int,
            radius: Float,
            isAutoClosed: Boolean = true,
            canTransition: Boolean = true,
            canVibrated: Boolean = true,
            useCloseButton: Boolean = true,
            enabledSwipeOut: Boolean = true,
            isMuted: Boolean = true,
            isEnabledVolumeKey: Boolean = false,
            useCustomAction: Boolean = false,
            relatedData: IxmeRioShortformRelatedData?,
            isNativeEventTrace: Boolean = false,
            position: IxmeRioPreviewPositionConfig = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT,
            parentSrn: String? = null,
            referrer: String? = null,
            handler: IxmeRioShortformHandler? = null,
            onClickListener: View.OnClickListener? = null
        ) {
            @SuppressLint("InflateParams")
            val view = (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.view_short_form_preview_wrapper_ixmerio, null)
            with(view.findViewById<IxmeRioShortformPreview>(R.id.viewShortsPreview) ?: return) {
                // The first short decides the type for the whole list; cards that do not convert
                // to that type are dropped below.
                val type = shortsList?.firstOrNull()?.getPlayerType()
                if (shortsList != null && type != null) {
                    val videoUrls = when (type) {
                        IxmeRioShortformCardType.NORMAL -> {
                            // Each usable card gives one (srn, URL) pair, flattened in order.
                            // Complete cards use previewVideoUrl, and others use originVideoUrl
                            // with preview=1 appended. Example: short A with two cards and short B
                            // with one give [(A,u1),(A,u2),(B,u3)], which currentShortform maps
                            // back by media index.
                            shortsList.mapNotNull { short ->
                                short.cards?.mapNotNull { card ->
                                    card.toNormal()?.let {
                                        when (it.isComplete()) {
                                            true -> it.previewVideoUrl
                                            false -> {
                                                it.originVideoUrl.appendQueryParameters(mapOf("preview" to "1"))
                                            }
                                        }
                                    }
                                }?.map {
                                    short.srn to it
                                }
                            }.flatten()
                        }

                        IxmeRioShortformCardType.YOUTUBE -> {
                            // YouTube keeps each card's externalVideoUrl paired with its srn,
                            // though start() later plays only the first pair.
                            shortsList.mapNotNull { short ->
                                short.cards?.mapNotNull { card ->
                                    card.toYoutube()?.externalVideoUrl
                                }?.map {
                                    short.srn to it
                                }
                            }.flatten()
                        }

                        else -> emptyList()
                    }

                    // The poster comes from the first card of the first short only.
                    val mutedUrl = when (type) {
                        IxmeRioShortformCardType.NORMAL -> {
                            shortsList.firstOrNull()?.cards?.firstOrNull()?.toNormal()?.poster
                        }

                        IxmeRioShortformCardType.YOUTUBE -> {
                            shortsList.firstOrNull()?.cards?.firstOrNull()?.toYoutube()?.externalVideoThumbnail
                        }

                        else -> null
                    }

                    // Only YouTube needs a video id; it reaches start() as videoId.
                    val postId = when (type) {
                        IxmeRioShortformCardType.NORMAL -> {
                            null
                        }

                        IxmeRioShortformCardType.YOUTUBE -> {
                            shortsList.firstOrNull()?.cards?.firstOrNull()?.toYoutube()?.externalVideoId
                        }

                        else -> null
                    }
                    // type is assigned before isMuted and isEnabledVolumeKey, so their setters
                    // reach the right backend.
                    this.type = type
                    this.parentSrn = parentSrn
                    this.shortsList.clear()
                    this.shortsList.addAll(shortsList)
                    this.isNativeEventTrace = isNativeEventTrace
                    this.isMuted = isMuted
                    this.isEnabledVolumeKey = isEnabledVolumeKey
                    this.referrer = referrer
                    this.handler = handler
                    // innerShowPopup receives bare URLs, while start() keeps the srn pairs.
                    val urls = videoUrls.map { it.second }
                    // _innerInitialize applies radius and close-button state before start().
                    // _innerOnResumeAction releases, _innerOnPauseAction pauses, _innerDismissAction
                    // reports the hidden preview and frees it (ShowPopupOnHidden) and
                    // _innerDestroyAction destroys the YouTube view.
                    IxmeRioBasePreview.innerShowPopup(
                        activity = activity,
                        height = height,
                        width = width,
                        videoUrls = urls,
                        marginTop = marginTop,
                        marginBottom = marginBottom,
                        marginLeft = marginLeft,
                        marginRight = marginRight,
                        isAutoClosed = isAutoClosed,
                        canVibrated = canVibrated,
                        enabledSwipeOut = enabledSwipeOut,
                        position = position,
                        onClickListener = onClickListener,
                        _innerView = view,
                        _innerInitialize = {
                            setRadius(radius)
                            this.useCloseButton(useCloseButton)
                            start(videoUrls, mutedUrl, postId)
                        },
                        _innerOnResumeAction = {
                            releaseVideo()
                        },
                        _innerOnPauseAction = {
                            pauseVideo()
                        },
                        _innerClickAction = {
                            if (isNativeEventTrace) {
                                // The preview is released before the viewer opens; with
                                // canTransition false, the click only releases it.
                                releaseVideo()
                                if (canTransition) {
                                    // The viewer gets this.isMuted, so a mute change made with the
                                    // volume keys carries over; canClose takes useCustomAction.
                                    this.type?.let {
                                        activity.startActivity(
                                            IxmeRioShortsViewerActivity.newIntent(
                                                activity,
                                                IxmeRioShortsViewerActivity.Companion.PreviewData(
                                                    data = shortsList,
                                                    canClose = useCustomAction,
                                                    startWith = IxmeRioShortsViewerActivity.Companion.PreviewType.NORMAL,
                                                    relatedData = relatedData,
                                                    isMuted = this.isMuted,
                                                    isNativeEventTrace = isNativeEventTrace,
                                                    parentSrn = parentSrn,
                                                    referrer = referrer,
                                                    handler = handler
                                                )
                                            )
                                        )
                                        // Turns off the activity transition animation, but only
                                        // while the activity is neither finishing nor destroyed.
                                        if (activity.isFinishing.not() && activity.isDestroyed.not()) {
                                            activity.overridePendingTransition(0, 0)
                                        }
                                    }
                                }
                            } else {
                                // Bridge mode reports the ExoPlayer's current index and the whole
                                // list and does not release the preview.
                                IxmeRioShortformBridgeInterface.sendMessage(
                                    IxmeRioShortformCustomerSendingMessage.ON_CLICK_SHORTFORM_PREVIEW,
                                    IxmeRioShortformMessageOnClickShortformPreview(
                                        index = playerView.getCurrentMediaItemIndex(),
                                        shortsList = shortsList
                                    )
                                )
                            }
                        },
                        _innerDismissAction = {
                            if (isNativeEventTrace) {
                                // Native mode reports the first short of the list, paired with the
                                // current media index.
                                handler?.onEvent(
                                    activity,
                                    this,
                                    IxmeRioShortformEventCreator.CUSTOMER_EVENT_PREVIEW_DRAGGED,
                                    IxmeRioShortformMessageShortsInNative(
                                        shortsList.getOrNull(0),
                                        playerView.getCurrentMediaItemIndex()
                                    ).toMap()
                                )
                            } else {
                                IxmeRioShortformBridgeInterface.sendMessage(
                                    IxmeRioShortformCustomerSendingMessage.ON_SHORTFORM_PREVIEW_DRAGGED,
                                    IxmeRioShortformMessageOnShortformPreviewDragged(
                                        shortsList
                                    )
                                )
                            }
                            ShowPopupOnHidden(shortsList, this, isNativeEventTrace, activity, handler, parentSrn, referrer).invoke()
                        },
                        _innerDestroyAction = {
                            destroy()
                        }
                    )
                }
            }
        }
    }
}
