/*
 * Hosts a video player, reached through playerViewListener, underneath a web view overlay that
 * loads a landing page built from SDK settings and device details. Subclasses supply the parent
 * views, the background and error images and the listeners. This base ties them to the host's
 * lifecycle: start resumes or re-prepares playback, stop cancels the position ticker and stops the
 * video, and destroy releases it. Stream URLs arrive through setLiveStreamUrl, setRtcDiscoveryUrl
 * and setRtcSignalingUrl, and playWithPrepare chooses among them. Playback waits for setActivated,
 * and mute, picture-in-picture and layout changes are passed to the web view and reported as
 * handler events and event traces.
 */
package cloud.ixmerio.sdk

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.net.toUri
import androidx.core.view.updatePadding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.IxmeRioLog.Feature
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.IxmeRioCommonUser
import cloud.ixmerio.sdk.common.IxmeRioResizeMode
import cloud.ixmerio.sdk.common.chat.IxmeRioChatInputDialog
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.getStatusBarHeight
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.common.extension.toPx
import cloud.ixmerio.sdk.common.utils.IxmeRioDataSaver
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkChecker
import cloud.ixmerio.sdk.common.utils.IxmeRioVolumeObserver
import cloud.ixmerio.sdk.common.view.IxmeRioCommonProgressBar
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.extension.mccMnc
import cloud.ixmerio.sdk.network.IxmeRioEvent
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerCampaignEventTraceInfo
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerEventTraceRequest
import cloud.ixmerio.sdk.ui.IxmeRioBasePlayerWebView
import cloud.ixmerio.sdk.ui.IxmeRioPlayerBackgroundImageView
import cloud.ixmerio.sdk.utils.IxmeRioSoundManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.parcelize.Parcelize
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

abstract class IxmeRioBasePlayerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(
    context, attrs, defStyleAttr
) {

    /**
     * Resolved on first use through lifecycleOwnerInitializer(context); lifecycleScope and
     * lifecycle derive from it. startDurationCheck and onPlayerAttachedToWindow instead cast
     * context to LifecycleOwner directly.
     */
    internal val lifecycleOwner: LifecycleOwner by lazy { lifecycleOwnerInitializer(context) }
    internal val lifecycleScope: LifecycleCoroutineScope by lazy { lifecycleOwner.lifecycleScope }
    protected val lifecycle: Lifecycle by lazy { lifecycleOwner.lifecycle }
    /**
     * Set on ON_STOP only when a running ticker was cancelled, so ON_START restarts
     * startDurationCheck only if it had been running before the stop.
     */
    private var isResumeProgressJob: Boolean = false

    abstract val webViewParent: ViewGroup
    abstract val playerViewParent: ViewGroup
    abstract val backgroundImageView: IxmeRioPlayerBackgroundImageView
    abstract val progressBar: IxmeRioCommonProgressBar
    abstract val errorImageView: ImageView
    internal abstract val playerViewListener: IxmeRioPlayerListener
    abstract var onScrollEnabledListener: IxmeRioPlayerOnScrollEnabledListener
    abstract var onPictureInPictureModeChangedListener: IxmeRioPlayerOnPictureInPictureModeChangedListener

    /**
     * Added on attach, with any earlier registration removed first, and removed again on detach,
     * so it receives the events of the context's lifecycle only while the view is attached.
     */
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            // Restarts the position ticker if the stop interrupted it, then resumes playback for
            // the current mode.
            Lifecycle.Event.ON_START -> {
                if (isResumeProgressJob) {
                    startDurationCheck()
                    isResumeProgressJob = false
                }
                // While _isReplayMode is still null the mode is unknown, so no playback call is
                // made on start.
                _isReplayMode?.let { isReplay ->
                    if (isReplay) {
                        // A replay that is already playing is not prepared again. A replay that
                        // ended by itself, marked by isReplaySelfPause, is paused again right
                        // after the prepare, so returning to the app does not restart a finished
                        // replay.
                        if (!isPlaying()) playWithPrepare()
                        if (isReplaySelfPause) pauseVideo()
                    } else {
                        // Live mode always re-prepares, because ON_STOP stopped the stream.
                        playWithPrepare()
                    }
                }

                checkAccessibility()
            }

            // The ticker is cancelled before the video stops, and the flag records that it must
            // come back on the next ON_START.
            Lifecycle.Event.ON_STOP -> {
                progressJob?.let {
                    if (it.isActive) {
                        isResumeProgressJob = true
                        it.cancel()
                    }
                }
                stopVideo()
            }

            Lifecycle.Event.ON_DESTROY -> {
                releaseVideo()
            }

            else -> {

            }
        }
    }

    /**
     * Both flags start false. playWithPrepare returns early while the player flag is false, so
     * nothing plays until setActivated runs.
     */
    private val _isPlayerActiveLiveData: MutableLiveData<Boolean> = MutableLiveData(false)
    internal val isPlayerActiveLiveData: LiveData<Boolean> get() = _isPlayerActiveLiveData
    private val _isWebActiveLiveData: MutableLiveData<Boolean> = MutableLiveData(false)
    internal val isWebActiveLiveData: LiveData<Boolean> get() = _isWebActiveLiveData


    @JvmField
    var handler: IxmeRioPlayerHandler = defaultHandler()

    fun setHandler(handler: IxmeRioPlayerHandler) {
        this.handler = handler
    }

    companion object {
        private const val EXTRA_SHOP_LIVE_PLAYER_PARCELABLE = "extra_shop_live_player_parcelable"
    }

    /**
     * 캠페인 정보 키 (필수)
     */
    var campaignKey: String? = null
    /**
     * 캠페인 리퍼러 (권장)
     */

    var referrer: String? = null
        set(value) {
            field = value
        }

    /**
     * 엔드포인트 URL 설정
     */
    var endpoint: String? = null
    /**
     * 쇼라이브 공유 스킴
     */
    var shareScheme: String? = null

    /**
     * 쇼라이브 from (유입 분석 데이터)
     */
    var from: IxmeRioAnalytics.From = IxmeRioAnalytics.From.SDK_DIRECT


    /**
     * Read by setResizeMode. FIT, or any tablet, gives fit scaling; every other value on a phone,
     * including AUTO, gives zoom.
     */
    var resizeMode: IxmeRioResizeMode = IxmeRioResizeMode.AUTO

    /**
     * Get video width ratio
     */
    var videoNumerator: Int = 9
        private set

    /**
     * Get video height ratio
     */
    var videoDenominator: Int = 16
        private set

    /**
     * Internal so other SDK code can set it; within this class it is only read through shareLock.
     */
    internal val _shareLock: AtomicBoolean = AtomicBoolean(false)

    val shareLock: Boolean
        get() = _shareLock.get()

    /**
     * Backing fields for the three stream sources. initPlayerView resets them to null, while a
     * setter called with an empty URL sets its field to "", which still counts as non-null in
     * setRtcSignalingUrl's first check.
     */
    internal var _liveStreamUrl: String? = null
    internal var _rtcDiscoveryUrl: String? = null
    internal var _rtcSignalingUrl: String? = null

    /**
     * Get live stream url
     */
    val liveStreamUrl: String?
        get() = _liveStreamUrl

    /**
     * Get rtc discovery url
     */
    val rtcDiscoveryUrl: String?
        get() = _rtcDiscoveryUrl

    /**
     * Get rtc signaling url
     */
    val rtcSignalingUrl: String?
        get() = _rtcSignalingUrl

    private var swipeDownEnabled = true

    /**
     * Three states: null means the mode is not known yet, true means replay and false means live.
     * It decides the ON_START behaviour, the seek in playWithPrepare and whether initializePlayer
     * gets isCached.
     */
    internal var _isReplayMode: Boolean? = null

    /**
     * Get is replay mode
     */
    val isReplayMode: Boolean?
        get() = _isReplayMode

    /**
     * resetPlayer does nothing while this is false.
     */
    internal var _isInitConfiguration: Boolean = false
    /**
     * isCached is passed as true only when this is true and _isReplayMode is true.
     */
    internal var _isReplayCached: Boolean = false
    internal var _handleAudioFocus: Boolean = false
    /**
     * These tuning values are forwarded unchanged as the same-named initializePlayer arguments in
     * playWithInitPrepare, resetPlayer and setLiveStreamUrl, so changing a default here changes
     * all three.
     */
    internal var _minDurationForQualityIncreaseMs: Int = 2000
    internal var _maxDurationForQualityDecreaseMs: Int = 25000
    internal var _minDurationToRetainAfterDiscardMs: Int = 12000
    internal var _bandwidthFraction: Float = 0.55f
    internal var _bufferedFractionToLiveEdgeForQualityIncrease: Float = 0.375f
    internal var _minBufferMs: Int = 2000
    internal var _maxBufferMs: Int = 6000
    internal var _bufferForPlaybackMs: Int = 2000
    internal var _bufferForPlaybackAfterRebufferMs: Int = 1000


    /**
     * Video mute enabled
     */
    var isMuted: Boolean
        set(value) {
            // Acts only when the value differs from the current state, so setting the same value
            // again sends no web command and logs no event. The web page is told first, then
            // setVideoMuted sets the player volume and records the flag.
            if (value != isVideoMuted()) {
                webView?.setVideoMute(value)
                setVideoMuted(value)
            }
        }

        get() {
            // isVideoMuted returns either the stored flag or a computed Boolean, so the false
            // fallback covers only its nullable return type.
            return isVideoMuted() ?: false
        }

    /**
     * Null until the first setVideoMuted call; until then mute state is taken from whether the
     * music stream volume is 0.
     */
    private var videoMutedFlag: Boolean? = null

    /**
     * Parses a "W:H" string. For example, "16:9" gives numerator 16 and denominator 9, so
     * isLandscapeVideo becomes true. Null input, a part count other than two ("16" or "4:3:1"), or
     * a non-integer part leaves both values unchanged, because the numerator is parsed into a
     * local variable and the function returns before assigning either value. Parsed values are not
     * range-checked, so a zero is stored as given.
     */
    internal fun setVideoAspectRatio(ratio: String?) {
        if (ratio == null) return
        val ratios = ratio.split(":")
        if (ratios.size == 2) {
            val numerator = ratios[0].toIntOrNull() ?: return
            videoDenominator = ratios[1].toIntOrNull() ?: return
            videoNumerator = numerator
            debugIxmeRioLog("videoNumerator=$videoNumerator, videoDenominator=$videoDenominator")
        }
    }

    /**
     * Each of the three views receives its own ConstraintLayout.LayoutParams built from the given
     * params, so the player, background and error views keep the same size.
     */
    private fun setPlayerViewLayoutParamsForLandscape(layoutParams: ViewGroup.LayoutParams) {
        playerViewParent.layoutParams = ConstraintLayout.LayoutParams(layoutParams)
        this@IxmeRioBasePlayerView.backgroundImageView.layoutParams =
            ConstraintLayout.LayoutParams(layoutParams)
        this@IxmeRioBasePlayerView.errorImageView.layoutParams =
            ConstraintLayout.LayoutParams(layoutParams)

    }

    /**
     * Moves the three views together so the background and error images stay exactly over the
     * video.
     */
    private fun setPlayerViewPositionForLandscape(x: Float, y: Float) {
        playerViewParent.x = x
        playerViewParent.y = y
        backgroundImageView.x = x
        backgroundImageView.y = y
        errorImageView.x = x
        errorImageView.y = y
    }


    /**
     * Null until the SDK has an access key; initPlayVideo and makeLandingUrl report
     * NOT_INITIALIZED_ACCESS_KEY in that case.
     */
    internal fun getAccessKey(): String? {
        return IxmeRioCommon.getAccessKey()
    }

    /**
     * A null argument leaves that dialog setting unchanged. Any non-null argument creates the lazy
     * dialog if it does not exist yet.
     */
    internal fun setChatInputViewInfo(hint: String?, btnText: String?, maxLength: Int?) {
        hint?.let {
            chatInputDialog.setHint(hint)
        }
        btnText?.let {
            chatInputDialog.setSendBtnText(it)
        }
        maxLength?.let {
            chatInputDialog.setMaxLength(it)
        }

    }

    /**
     * Sends a one-element trace list. Enum values are sent by name, a null category or type is
     * sent as null, and campaign id, activity type and edge type are read from campaignConfig at
     * call time.
     */
    private fun sendEventTrace(
        eventName: String,
        eventCategory: IxmeRioEvent.EventCategory?,
        eventType: IxmeRioEvent.EventType?,
        ixmerioSessionId: String?,
        values: List<Any>? = null,
    ) {
        val eventTraceList = listOf(
            IxmeRioPlayerCampaignEventTraceInfo(
                eventCategory = eventCategory?.name,
                eventName = eventName,
                eventType = eventType?.name,
                values = values
            )
        )
        IxmeRioEvent.sendPlayerEventTrace(
            IxmeRioPlayerEventTraceRequest(
                campaignEventTraceInfos = eventTraceList,
                campaignId = campaignConfig.campaignId,
                ixmerioSessionId = ixmerioSessionId,
                activityType = campaignConfig.activityType,
                liveStreamEdgeType = campaignConfig.liveStreamEdgeType
            )
        )

    }

    /**
     * Nullable, so vibrateTask silently does nothing when no vibrator is available.
     */
    private val vibratorService: Vibrator? by lazy {
        vibratorServiceInitializer(context)
    }

    private val ixmeRioSound: IxmeRioSoundManager by lazy {
        ixmeRioSoundInitializer(context)
    }

    /**
     * Created once per view instance; every PIP trace from this view carries the same session id.
     */
    private val ixmerioSessionId = IxmeRioCommon.makeIxmerioSeesionId()

    internal val chatInputDialog: IxmeRioChatInputDialog by lazy {
        chatInputDialogInitializer(
            context, this
        )
    }

    /**
     * Any type other than the three named strengths falls back to amplitude 30; for example,
     * "MEDIUM" gives 110 out of a maximum of 255.
     */
    @Suppress("DEPRECATION")
    internal fun vibrateTask(type: String) {
        // Amplitude of the single 15 ms pulse per haptic strength
        val amplitude = when (type) {
            "LIGHT" -> 70
            "MEDIUM" -> 110
            "HEAVY" -> 250
            else -> 30
        }
        // A repeat index of -1 means the pattern plays once. Before API 26 amplitude cannot be
        // set, so the pattern [0, 15] means no delay, then 15 ms on, at the device's fixed
        // strength.
        val timings = longArrayOf(15L)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibratorService?.vibrate(VibrationEffect.createWaveform(timings, intArrayOf(amplitude), -1))
        } else {
            vibratorService?.vibrate(longArrayOf(0L) + timings, -1)
        }
    }


    /**
     * On Lollipop and later, requests accessibility focus for the web view if it lacks it,
     * announces a selection event, then reads the focus state back. That result is sent to the
     * page as useScreenReader. Below Lollipop the flag stays false. Nothing is sent when there is
     * no web view.
     */
    internal fun checkAccessibility() {
        var isAccessibilityFocused = false
        webView?.let { webView ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!webView.isAccessibilityFocused) {
                    webView.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
                    webView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
                }
                isAccessibilityFocused = webView.isAccessibilityFocused
            }

            webView.sendCommandMessage(
                "SET_USE_SCREEN_READER", mapOf<String, Any>(
                    "useScreenReader" to isAccessibilityFocused
                )
            )
        }
    }


    /**
     * Both checks run before returning, so a caller missing both keys gets both errors. The fetch
     * runs on Dispatchers.IO inside lifecycleScope, so it is cancelled when that lifecycle ends.
     */
    private fun initPlayVideo() {
        var isValid = true

        if (getAccessKey() == null) {
            handler.onError(context, IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY))
            isValid = isValid and false
        }

        if (campaignKey == null) {
            handler.onError(context, IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CAMPAIGN_KEY))
            isValid = isValid and false
        }

        if (!isValid) return

        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                fetchPlayerLive(this@IxmeRioBasePlayerView)
            }

        }
    }

    /**
     * Used by setIsPlayingVideo(false) to pause without going through the public pauseVideo.
     */
    private fun pause() {
        playerViewListener.pauseVideo()
    }

    /**
     * Builds one log record tagged with the feature text and campaignKey, then passes it to the
     * handler three ways in order: as an "EVENT_LOG" command with a JSON payload, through log, and
     * through onEvent.
     */
    private fun sendEvent(name: String, feature: Feature, parameter: Map<String, Any?>? = null) {
        val data = IxmeRioLog.Data(name, feature.text, campaignKey, parameter)
        context?.also {
            handler.onReceivedCommand(it, "EVENT_LOG", data.toJSONObject())
            handler.log(data)
            handler.onEvent(it, data)
        }
    }

    /** @suppress */
    @Keep
    internal data class CustomActionData(
        val id: String?,
        val type: String?,
        val payload: Map<String, Any>?,
    )

    /**
     * Only loads the landing page through initializeViews. It needs the web view created in
     * onPlayerAttachedToWindow; before the view is attached it does nothing.
     */
    open fun submit() {
        initializeViews()
    }


    /**
     * getAndSet makes only the first call after a deactivation update the LiveData. LiveData.value
     * may only be set on the main thread, so both methods must be called there.
     */
    open fun setActivated() {
        if (activateLock.getAndSet(true)) return
        _isWebActiveLiveData.value = true
        _isPlayerActiveLiveData.value = true
    }

    /**
     * Clears the lock so a later setActivated takes effect again; playWithPrepare then refuses to
     * start playback until reactivation.
     */
    fun setDeactivated() {
        activateLock.set(false)
        _isWebActiveLiveData.value = false
        _isPlayerActiveLiveData.value = false
    }

    private var progressJob: Job? = null

    /**
     * Cancels any earlier job so only one ticker runs. Every 500 ms while playing, it sends the
     * position in seconds to the page; for example, 12345 ms is sent as 12.345. If context is not
     * a LifecycleOwner, progressJob becomes null and no updates are sent. The loop ends only
     * through cancellation, by ON_STOP, releaseVideo, a restart or the end of the scope.
     */
    protected fun startDurationCheck() {
        progressJob?.cancel()
        progressJob = (context as? LifecycleOwner)?.lifecycleScope?.launch {
            repeat(Int.MAX_VALUE) {
                webView?.also {
                    if (isPlaying()) {
                        val currentPosition = playerViewListener.getCurrentPosition().toFloat() / 1000
                        it.onVideoTimeUpdated(currentPosition)
                    }
                }
                delay(500)
            }
        }
    }

    /**
     * When true, it is copied onto each new configMetaData through its setter.
     */
    internal var isOnlyHlsMode: Boolean = false

    /** @suppress */
    internal var webView: IxmeRioBasePlayerWebView? = null
        get() = field
        set(value) {
            field = value
        }

    /**
     * Returns the view to a fresh state before a new campaign: no stream URL, replay position 0
     * and no self-pause. The player and background are shown and the error image is hidden.
     */
    open fun initPlayerView() {
        _liveStreamUrl = null
        _rtcDiscoveryUrl = null
        _rtcSignalingUrl = null
        currentPlaySec = 0.0f
        isReplaySelfPause = false
        errorImageView.visibility = View.INVISIBLE
        playerViewParent.visibility = View.VISIBLE
        backgroundImageView.visibility = View.VISIBLE
    }


    /**
     * Builds the landing URI from makeLandingUrl, device info and discoveryMode=true; if any step
     * throws, nothing is loaded. Resize mode is applied even when the page does not change.
     */
    private fun initializeViews() {
        val webView = this.webView ?: return
        val landingUri = kotlin.runCatching { addDeviceInfo(makeLandingUrl().buildUpon()).appendQueryParameter("discoveryMode", "true").build() }.getOrNull() ?: return

        setResizeMode()

        // The current web URL and the new landing URI are rebuilt with the same builder steps. Uri
        // equality compares string forms, so identical pages compare equal, and submitting the
        // same settings again reloads nothing.
        val loadedUri = kotlin.runCatching {
            webView.url?.toUri()?.let { uri ->
                Uri.Builder().scheme(uri.scheme)
                    .authority(uri.authority)
                    .fragment(uri.fragment)
                    .path(uri.path).also { builder ->
                        uri.queryParameterNames.forEach { param ->
                            builder.appendQueryParameter(param, uri.getQueryParameter(param))
                        }
                    }.build()
            }
        }.getOrNull()
        val rebuiltLandingUri = kotlin.runCatching {
            landingUri.let { uri ->
                Uri.Builder().scheme(uri.scheme)
                    .authority(uri.authority)
                    .fragment(uri.fragment)
                    .path(uri.path).also { builder ->
                        uri.queryParameterNames.forEach { param ->
                            builder.appendQueryParameter(param, uri.getQueryParameter(param))
                        }
                    }.build()
            }
        }.getOrNull()

        val landingUrl = landingUri.toString()
        // Only a different page is loaded. The player is reset when no page was loaded yet, when
        // the "ak" or "ck" query value changes, or when parsing fails. For example, a new referrer
        // with the same keys reloads the page but keeps the player. resetPlayer does nothing
        // before _isInitConfiguration is set.
        if (landingUrl.isNotEmpty() && loadedUri != rebuiltLandingUri) {
            try {
                val url = webView.url
                if (url == null) resetPlayer()
                else {
                    val uri = url.toUri()
                    val landingUrlUri = landingUrl.toUri()

                    if (uri.getQueryParameter("ak") != landingUrlUri.getQueryParameter("ak") || uri.getQueryParameter("ck") != landingUrlUri.getQueryParameter(
                            "ck"
                        )
                    ) {
                        resetPlayer()
                    }
                }
            } catch (e: Exception) {
                resetPlayer()
            }
            // The old page is sent ON_DESTROY before loadUrl replaces it.
            webView.sendLifecycleState(Lifecycle.Event.ON_DESTROY)
            webView.loadUrl(landingUrl)
        }
    }


    /**
     * Uses the endpoint when it is non-empty and a built-in default page otherwise. A missing
     * access key or campaign key is reported through handler.onError, but the URL is still built
     * without that parameter.
     */
    private fun makeLandingUrl(): Uri {
        val currentEndpoint = endpoint
        val e = if (currentEndpoint.isNullOrEmpty()) {
            if ("rtc" == "ebay") "https://www.ebay.com/ebaylive/vendor/latest/ebay_sdk.html"
            else "https://www.ixmerio.show/v1/sdk.html"
        } else {
            currentEndpoint
        }

        val params: MutableMap<String, String?> = mutableMapOf()

        getAccessKey()?.let {
            params["ak"] = it
        } ?: run {
            handler.onError(context, IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY))
        }
        this.campaignKey?.let {
            params["ck"] = it
        } ?: run {
            handler.onError(context, IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CAMPAIGN_KEY))
        }
        // Capped at 1024 characters, like the first player's landing URL.
        referrer?.let { params["referrer"] = it.take(1024) }

        shareScheme?.let { params["shareUrl"] = it }
        // A signed-in user's non-null fields are added as strings; with no user, any
        // IxmeRioCommonUser keys are removed from the map instead.
        IxmeRioCommon.getUser()?.also { user ->
            params += user.toMap().filterValues { it != null }.mapValues { it.value?.toString() }
        } ?: run {
            IxmeRioCommonUser.toKey().forEach {
                params.remove(it)
            }
        }
        // The "tk" parameter is always present: it holds the user JWT, or an empty string when
        // there is no auth object or its JWT is empty.
        params["tk"] = IxmeRioCommon.auth?.let {
            if (it.userJWT.isNullOrEmpty()) ""
            else it.userJWT
        } ?: ""
        // The same identifier is sent under two parameter names.
        IxmeRioCommon.getAdIdentifier()?.let {
            params["adIdentifier"] = it
            params["gaId"] = it
        }
        IxmeRioCommon.getAnonId()?.let {
            params["anonId"] = it
        }
        IxmeRioCommon.getCeId()?.let {
            params["ceId"] = it
        }
        IxmeRioCommon.getUtmSource()?.let {
            params["utm_source"] = it
        }
        IxmeRioCommon.getUtmMedium()?.let {
            params["utm_medium"] = it
        }
        IxmeRioCommon.getUtmCampaign()?.let {
            params["utm_campaign"] = it
        }
        IxmeRioCommon.getUtmContent()?.let {
            params["utm_content"] = it
        }
        // A failure to read the app version is only logged, and the URL is still built without
        // "appVersion".
        try {
            context.packageName?.also { packageName ->
                context.packageManager?.also { packageManager ->
                    params["appVersion"] = packageManager.getPackageInfo(packageName, 0).versionName
                }
            }
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }

        // A "_from" value supplied through the user map wins; otherwise the lower-cased name of
        // from is used, so SDK_DIRECT becomes "sdk_direct".
        if (!params.containsKey("_from")) {
            params["_from"] = this.from.name.lowercase(Locale.ROOT)
        }
        params["version"] = "0.0.1"

        // Parameters are appended after any query the endpoint already contains, in map insertion
        // order.
        return e.toUri().buildUpon().also { builder ->
            params.forEach { (key, value) ->
                builder.appendQueryParameter(key, value)
            }
        }.build()
    }


    /**
     * These four parameters come after the makeLandingUrl parameters, and the caller appends
     * discoveryMode last. "osType" is always "a".
     */
    private fun addDeviceInfo(builder: Uri.Builder): Uri.Builder {
        val osVersion = Build.VERSION.RELEASE
        val device = Build.MODEL
        val mccMnc = telephonyManager.mccMnc()
        return builder.appendQueryParameter("osType", "a").appendQueryParameter("osVersion", osVersion).appendQueryParameter("device", device)
            .appendQueryParameter("mccmnc", mccMnc)
    }

    /**
     * Acts only when some stream URL is set, then unmutes both the web page and the player.
     */
    internal val videoUnmutedCallback: ((Unit) -> Unit) = {
        if (isLiveStreamUrlNotEmpty()) {
            webView?.setVideoMute(false)
            setVideoMuted(false)
        }
    }

    /**
     * Mutes only when the music stream volume is now 0, so lowering the volume without reaching
     * zero keeps the current mute state.
     */
    internal val videoMutedCallback: ((Unit) -> Unit) = {
        if (isLiveStreamUrlNotEmpty()) {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                webView?.setVideoMute(true)
                setVideoMuted(true)
            }
        }
    }

    /**
     * An explicit mute choice, once made, always takes priority. Before one is made, the video
     * counts as muted exactly when the music stream volume is 0, and as unmuted when no
     * AudioManager is available.
     */
    internal fun isVideoMuted(): Boolean? {
        videoMutedFlag?.also {
            return it
        }

        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        return audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
    }

    /**
     * Logs a video_muted or video_unmuted event on every call, even when the state does not
     * change. This happens on every playWithPrepare, because that method ends with setVideoMute.
     * The flag is stored last.
     */
    private fun setVideoMuted(muted: Boolean) {
        val volume = if (muted) 0.0f else 1.0f
        playerViewListener.setVolume(volume)

        sendEvent(
            if (muted) "video_muted" else "video_unmuted", Feature.ACTION
        )

        videoMutedFlag = muted

    }

    /**
     * true resumes or starts playback through playWithInitPrepare; false pauses.
     */
    internal fun setIsPlayingVideo(isPlaying: Boolean) {
        if (isPlaying) {
            playWithInitPrepare()
        } else {
            pause()
        }
    }


    private val activateLock: AtomicBoolean = AtomicBoolean(false)

    /**
     * Hides the overlay right away and removes padding for landscape video; the rest of the layout
     * change happens in onPictureInPictureModeChanged.
     */
    fun startPictureInPictureMode() {
        isPipMode = true
        hideWebView()
        if (isLandscapeVideo()) {
            updatePadding(left = 0, right = 0, top = 0, bottom = 0)
        }
    }

    /**
     * Records the mode and tells the page. Entering PIP gives landscape video a full-size layout
     * at the origin and switches all three views to zoom. Leaving PIP restores the status-bar top
     * padding and the size and position last stored by setVideoPosition, then reapplies
     * setResizeMode and fades the overlay back in.
     */
    fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        isPipMode = isInPictureInPictureMode
        webView?.onPIPModeChanged(isInPictureInPictureMode)
        if (isInPictureInPictureMode) {
            sendEvent("player_to_pip_mode", Feature.ACTION)
            sendEventTrace(
                eventName = "PLAYER_TO_PIP_MODE",
                eventCategory = IxmeRioEvent.EventCategory.PIP,
                eventType = IxmeRioEvent.EventType.USER,
                ixmerioSessionId = ixmerioSessionId
            )
            if (isLandscapeVideo()) {
                updatePadding(left = 0, right = 0, top = 0, bottom = 0)
                setPlayerViewLayoutParamsForLandscape(LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                setPlayerViewPositionForLandscape(0f, 0f)
            }
            playerViewListener.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
            backgroundImageView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
            errorImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            playerViewListener.getCurrentPlayerView()?.setBackgroundColor(Color.TRANSPARENT)
            backgroundImageView.showPipMode()
            hideWebView()
        } else {
            sendEvent("pip_to_player_mode", Feature.ACTION)
            sendEventTrace(
                eventName = "PIP_TO_PLAYER_MODE",
                eventCategory = IxmeRioEvent.EventCategory.PIP,
                eventType = IxmeRioEvent.EventType.USER,
                ixmerioSessionId = ixmerioSessionId
            )
            if (isLandscapeVideo()) {
                updatePadding(left = 0, right = 0, top = context.getStatusBarHeight().toPx(context).toInt(), bottom = 0)
                landscapeLayoutParams?.let {
                    setPlayerViewLayoutParamsForLandscape(it)
                }
                // landscapeX and landscapeY hold the raw values from setVideoPosition, so they get
                // the same toDp conversion here as there; the position is restored only when both
                // are set.
                this.landscapeX?.let { posX ->
                    this.landscapeY?.let { posY ->
                        setPlayerViewPositionForLandscape(
                            posX.toDp(context), posY.toDp(context)
                        )
                    }
                }

            }
            setResizeMode()

            playerViewListener.getCurrentPlayerView()?.setBackgroundColor(Color.TRANSPARENT)
            backgroundImageView.show()
            showWebViewAnimation()
        }
    }

    /**
     * Setting the config switches the player to WebRTC only when the value is non-null and
     * isWebRTC() is true; null, as set on detach, selects the other player type. isOnlyHlsMode can
     * force the config's flag to true but never clears it.
     */
    var configMetaData: IxmeRioPlayerCampaignConfig? = null
        set(value) {
            playerViewListener.togglePlayerType(value != null && value.isWebRTC())
            if (isOnlyHlsMode) {
                value?.isOnlyHlsMode = isOnlyHlsMode
            }
            field = value
        }

    private val telephonyManager: TelephonyManager by lazy {
        telephonyManagerInitializer(context)
    }

    /** @suppress */
    internal var campaignConfig: IxmeRioPlayerCampaignEvent = IxmeRioPlayerCampaignEvent()


    /**
     * Player setup runs before super, so the web view and observers exist by the time the attach
     * reaches children.
     */
    override fun onAttachedToWindow() {
        onPlayerAttachedToWindow()
        super.onAttachedToWindow()
    }

    internal var isVideoInitialized: Boolean = false

    /**
     * Created and registered only when context is a LifecycleOwner; unregistered and cleared on
     * detach.
     */
    private var volumeObserver: IxmeRioVolumeObserver? = null

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        onPlayerDetachedFromWindow()
    }


    /**
     * Removing the observer before adding it stops a repeated attach from registering it twice.
     * The volume observer watches Settings.System and its descendants. The web view is destroyed
     * on detach, so indexOfChild returns a negative index on the next attach (also for null) and a
     * new web view is created. The bridge interface is removed before it is added, so only this
     * view's bridge is registered under that name.
     */
    protected open fun onPlayerAttachedToWindow() {
        val lifecycleOwner = context as? LifecycleOwner
        lifecycleOwner?.also {
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
            volumeObserver = IxmeRioVolumeObserver(context, volumeUpHandler(lifecycleOwner, this), volumeDownHandler(lifecycleOwner, this))
            context.contentResolver.registerContentObserver(
                Settings.System.CONTENT_URI, true, volumeObserver as IxmeRioVolumeObserver
            )
        }
        try {
            if (webViewParent.indexOfChild(webView) < 0) {
                webView = IxmeRioBasePlayerWebView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    this.isFocusable = true
                    this.isFocusableInTouchMode = true
                    removeJavascriptInterface("IxmeRioAppInterface")
                    addJavascriptInterface(
                        IxmeRioPlayerBridgeInterface(this, appInterfaceFor(this@IxmeRioBasePlayerView, this)), "IxmeRioAppInterface"
                    )
                }
                webViewParent.addView(webView)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * clearAnimation cancels a pending fade, so the visibility set here is not overridden when
     * that fade finishes.
     */
    fun showWebView() {
        webView?.clearAnimation()
        webView?.visibility = View.VISIBLE
    }

    /**
     * The fade starts after 400 ms and runs for 200 ms. showWebViewStartTask is launched in
     * lifecycleScope when the fade begins.
     */
    fun showWebViewAnimation() {
        webView?.clearAnimation()
        webView?.also { web ->
            val animation = AnimationUtils.loadAnimation(context, R.anim.ixmerio_fade_in)
            animation.startOffset = 400
            animation.duration = 200
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    lifecycleScope.launch { showWebViewStartTask(this@IxmeRioBasePlayerView) }
                }

                override fun onAnimationEnd(animation: Animation?) {}
                override fun onAnimationRepeat(animation: Animation?) {}
            })
            web.startAnimation(animation)
        }
    }

    fun hideWebView() {
        webView?.clearAnimation()
        webView?.visibility = View.INVISIBLE
    }

    /**
     * The fade starts after 100 ms and keeps the duration from the animation resource.
     * hideWebViewEndTask runs once it finishes.
     */
    fun hideWebViewAnimation() {
        webView?.clearAnimation()
        webView?.also { web ->
            val animation = AnimationUtils.loadAnimation(context, R.anim.ixmerio_fade_out)
            animation.startOffset = 100
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    lifecycleScope.launch { hideWebViewEndTask(this@IxmeRioBasePlayerView) }
                }

                override fun onAnimationRepeat(animation: Animation?) {}
            })
            web.startAnimation(animation)
        }
    }


    /**
     * Clearing configMetaData also switches the player away from WebRTC through its setter. The
     * volume observer and lifecycle observer are removed, and the web view is destroyed and taken
     * out of its parent.
     */
    protected open fun onPlayerDetachedFromWindow() {
        configMetaData = null
        volumeObserver?.also {
            context.contentResolver.unregisterContentObserver(it)
            volumeObserver = null
        }

        (context as? LifecycleOwner)?.lifecycle?.removeObserver(lifecycleObserver)
        webView?.destroy()
        try {
            if (webViewParent.indexOfChild(webView) >= 0) {
                webViewParent.removeView(webView)
            }
        } catch (e: Exception) {

        }
    }

    /** @suppress */
    fun onBackPressed() {
        // When offline, the host activity is finished directly. Otherwise the web page handles
        // back, and the activity is finished only when there is no web view. If context is not an
        // Activity, nothing happens.
        if (!IxmeRioNetworkChecker.isConnect(context)) {
            (context as? Activity)?.finish()
            return
        }

        webView?.onClickSystemBackButton() ?: (context as? Activity)?.finish()
    }


    /** @suppress */
    @Keep
    @Parcelize
    private data class SaveInstanceStateData(
        val isPipMode: Boolean,
    ) : Parcelable

    /**
     * The same integer key must be used on restore. A null container skips both the player state
     * and IxmeRioDataSaver.
     */
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>?) {
        // Only the PIP flag is saved under the key, followed by whatever IxmeRioDataSaver stores
        // in the same container.
        if (container == null) return

        container.put(
            689871912, SaveInstanceStateData(
                isPipMode = isPipMode
            )
        )

        IxmeRioDataSaver.dispatchSaveInstanceState(container)
    }

    /**
     * After a restore, the overlay is hidden in PIP and shown otherwise, without animation.
     */
    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>?) {
        if (container == null) return

        (container.get(689871912) as? SaveInstanceStateData)?.also { data ->
            isPipMode = data.isPipMode
            if (isPipMode) {
                hideWebView()
            } else {
                showWebView()
            }
        }

        IxmeRioDataSaver.dispatchRestoreInstanceState(container)
    }


    private var landscapeLayoutParams: ViewGroup.LayoutParams? = null

    /**
     * Reapplies the fit or zoom choice, because isTablet is checked again under the new
     * configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        setResizeMode()
    }

    private var landscapeX: Int? = null
    private var landscapeY: Int? = null

    /**
     * Replay resume point in seconds; playWithPrepare seeks to it in replay mode. It is reset to 0
     * when a replay ends and in initPlayerView.
     */
    internal var currentPlaySec = 0f
    /**
     * Set when a replay ends by itself so ON_START keeps it paused; cleared by playWithInitPrepare
     * and initPlayerView.
     */
    private var isReplaySelfPause = false
    /**
     * Last state reported to onPlaybackStateChanged.
     */
    internal var playerState: IxmeRioExoPlayer.State = IxmeRioExoPlayer.State.STATE_IDLE

    /**
     * Does nothing while inactive or when no source is set. Sources are checked in the order
     * signaling, discovery, HLS, so the first non-empty one is prepared. An ended stream is sought
     * to 0 before playing.
     */
    internal fun playWithPrepare() {
        if (isPlayerActiveLiveData.value == false) return

        if (!_rtcSignalingUrl.isNullOrEmpty()) {
            playerViewListener.prepareRtcSignalingVideo(_rtcSignalingUrl ?: return)
        } else if (!_rtcDiscoveryUrl.isNullOrEmpty()) {
            playerViewListener.prepareRtcDiscoveryVideo(_rtcDiscoveryUrl ?: return)
        } else if (!_liveStreamUrl.isNullOrEmpty()) {
            playerViewListener.prepareHlsVideo(_liveStreamUrl ?: return)
        } else {
            return
        }

        if (playerState == IxmeRioExoPlayer.State.STATE_ENDED) {
            playerViewListener.seekTo(0L)
        }

        when (_isReplayMode) {
            null -> {
                webView?.reloadBtn(false)
                playerViewListener.playVideo()
            }

            // Replay resumes from currentPlaySec; for example, 12.5 s seeks to 12500 ms.
            true -> {
                playerViewListener.playVideo()
                debugIxmeRioLog("replay video current position : ${currentPlaySec}sec")
                playerViewListener.seekTo((currentPlaySec * 1000).toLong())
            }

            else -> {
                webView?.reloadBtn(false)
                playerViewListener.playVideo()
            }
        }
        // Reapplies the current mute state after every start, which also calls gainAudio when
        // unmuted.
        setVideoMute(isMuted)
    }

    /**
     * When the player already exists: READY only needs play, BUFFERING is left alone, and every
     * other state is prepared again. When it does not exist, it is created with the tuning values
     * and then prepared.
     */
    internal fun playWithInitPrepare() {
        isReplaySelfPause = false
        if (playerViewListener.isInitPlayer()) {
            when (playerState) {
                IxmeRioExoPlayer.State.STATE_READY -> playerViewListener.playVideo()
                IxmeRioExoPlayer.State.STATE_BUFFERING -> {}
                else -> playWithPrepare()
            }
        } else {
            playerViewListener.initializePlayer(
                isCached = _isReplayCached && (_isReplayMode ?: false),
                handleAudioFocus = _handleAudioFocus,
                minDurationForQualityIncreaseMs = _minDurationForQualityIncreaseMs,
                maxDurationForQualityDecreaseMs = _maxDurationForQualityDecreaseMs,
                minDurationToRetainAfterDiscardMs = _minDurationToRetainAfterDiscardMs,
                bandwidthFraction = _bandwidthFraction,
                bufferedFractionToLiveEdgeForQualityIncrease = _bufferedFractionToLiveEdgeForQualityIncrease,
                minBufferMs = _minBufferMs,
                maxBufferMs = _maxBufferMs,
                bufferForPlaybackMs = _bufferForPlaybackMs,
                bufferForPlaybackAfterRebufferMs = _bufferForPlaybackAfterRebufferMs,
            )
            playWithPrepare()
        }
    }

    /**
     * True when any of the three sources holds a non-empty URL; the mute callbacks act only then.
     */
    fun isLiveStreamUrlNotEmpty(): Boolean {
        return _liveStreamUrl.isNullOrEmpty().not() || _rtcDiscoveryUrl.isNullOrEmpty().not() || _rtcSignalingUrl.isNullOrEmpty().not()
    }

    /**
     * Strictly greater, so a square 1:1 video counts as portrait.
     */
    fun isLandscapeVideo(): Boolean {
        return (videoNumerator > videoDenominator)
    }

    fun isPlaying(): Boolean {
        return playerViewListener.isPlaying()
    }

    fun playVideo() {
        playerViewListener.playVideo()
    }

    fun pauseVideo() {
        playerViewListener.pauseVideo()
    }

    fun stopVideo() {
        playerViewListener.stopVideo()
    }

    /**
     * Cancels the ticker without setting isResumeProgressJob, so the next ON_START does not
     * restart it.
     */
    fun releaseVideo() {
        progressJob?.cancel()
        playerViewListener.releaseVideo()
    }

    /**
     * Does nothing until _isInitConfiguration is set. An existing player is released first, then a
     * new one is created; nothing is prepared or played here.
     */
    fun resetPlayer() {
        if (!_isInitConfiguration) return
        if (playerViewListener.isInitPlayer()) {
            releaseVideo()
        }
        playerViewListener.initializePlayer(
            isCached = _isReplayCached && (_isReplayMode ?: false),
            handleAudioFocus = _handleAudioFocus,
            minDurationForQualityIncreaseMs = _minDurationForQualityIncreaseMs,
            maxDurationForQualityDecreaseMs = _maxDurationForQualityDecreaseMs,
            minDurationToRetainAfterDiscardMs = _minDurationToRetainAfterDiscardMs,
            bandwidthFraction = _bandwidthFraction,
            bufferedFractionToLiveEdgeForQualityIncrease = _bufferedFractionToLiveEdgeForQualityIncrease,
            minBufferMs = _minBufferMs,
            maxBufferMs = _maxBufferMs,
            bufferForPlaybackMs = _bufferForPlaybackMs,
            bufferForPlaybackAfterRebufferMs = _bufferForPlaybackAfterRebufferMs,
        )
    }

    /**
     * The player view is shown once playing starts, unless it is still buffering. When a replay
     * reaches the end, the position goes back to 0 and the view pauses and marks a self-pause, so
     * ON_START keeps it paused. The web page is told the playing state each time.
     */
    internal fun onIsPlayingChanged(isPlaying: Boolean) {
        debugIxmeRioLog("onIsPlayingChanged : playerState=$playerState, isPlaying=$isPlaying")
        if (isPlaying && playerState != IxmeRioExoPlayer.State.STATE_BUFFERING) {
            showPlayerView()
        }
        if (_isReplayMode == true && !isPlaying && playerState == IxmeRioExoPlayer.State.STATE_ENDED) {
            currentPlaySec = 0.0f
            pauseVideo()
            isReplaySelfPause = true
        }
        webView?.setIsPlayingVideo(isPlaying)
    }

    /**
     * On READY, the duration is sent to the page in seconds; for example, 90000 ms becomes 90.0.
     */
    internal fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
        playerState = state
        debugIxmeRioLog("onPlaybackStateChanged : playerState=$state")
        if (playerState == IxmeRioExoPlayer.State.STATE_READY) {
            webView?.onVideoDurationChanged(duration().toFloat() / 1000)
        }
    }

    /**
     * Unmuting also calls gainAudio so the player gets audio output.
     */
    internal fun setVideoMute(isMuted: Boolean) {
        setVideoMuted(isMuted)
        if (!isMuted) {
            playerViewListener.gainAudio()
        }
    }

    fun duration(): Long {
        return playerViewListener.getDuration()
    }

    fun setPlaybackSpeed(rate: Float) {
        playerViewListener.setPlaybackSpeed(rate)
    }

    /**
     * Saved and restored across instance state; decides whether the overlay is shown after a
     * restore.
     */
    internal var isPipMode = false

    private var pipNumerator: Int = 9
    private var pipDenominator: Int = 16

    /**
     * Tablets always get fit scaling whatever resizeMode says; phones get fit only for FIT and
     * zoom otherwise.
     */
    internal fun setResizeMode() {
        if (context.isTablet() || resizeMode == IxmeRioResizeMode.FIT) {
            playerViewListener.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
            backgroundImageView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
            errorImageView.scaleType = ImageView.ScaleType.FIT_CENTER
        } else {
            playerViewListener.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
            backgroundImageView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
            errorImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        }
    }

    /**
     * Returns the views to full size at the origin and clears the stored landscape size, so
     * leaving PIP no longer restores it.
     */
    internal fun resetInternalProperty() {
        setPlayerViewLayoutParamsForLandscape(LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setPlayerViewPositionForLandscape(0f, 0f)
        landscapeLayoutParams = null
        setResizeMode()
    }

    /**
     * Goes through the configMetaData setter, so the player type is toggled again; it does nothing
     * when there is no config.
     */
    internal fun copyEgressProtocols(egressProtocols: List<String>) {
        this.configMetaData = this.configMetaData?.copy(egressProtocols = egressProtocols)
    }

    /** @suppress */
    internal fun setLiveStreamUrl(url: String?) {
        if (url.isNullOrEmpty()) {
            if (_liveStreamUrl.isNullOrEmpty().not()) {
                _liveStreamUrl = ""
                releaseVideo()
                hidePlayerView()
            }
            return
        }

        if(configMetaData?.isWebRTC() == true) return
        if(playerState == IxmeRioExoPlayer.State.STATE_READY || playerState == IxmeRioExoPlayer.State.STATE_BUFFERING) {
            if(_liveStreamUrl == url) return
        }

        _liveStreamUrl = url
        _rtcDiscoveryUrl = null
        _rtcSignalingUrl = null

        if (playerViewListener.isInitPlayer().not()) {
            playerViewListener.initializePlayer(
                isCached = _isReplayCached && (_isReplayMode ?: false),
                handleAudioFocus = _handleAudioFocus,
                minDurationForQualityIncreaseMs = _minDurationForQualityIncreaseMs,
                maxDurationForQualityDecreaseMs = _maxDurationForQualityDecreaseMs,
                minDurationToRetainAfterDiscardMs = _minDurationToRetainAfterDiscardMs,
                bandwidthFraction = _bandwidthFraction,
                bufferedFractionToLiveEdgeForQualityIncrease = _bufferedFractionToLiveEdgeForQualityIncrease,
                minBufferMs = _minBufferMs,
                maxBufferMs = _maxBufferMs,
                bufferForPlaybackMs = _bufferForPlaybackMs,
                bufferForPlaybackAfterRebufferMs = _bufferForPlaybackAfterRebufferMs,
            )
        }

        playWithPrepare()
    }

    /**
     * Ignored only when the config is known to be non-WebRTC; a null config lets it through. The
     * same URL is ignored while playing. Unlike setLiveStreamUrl, it does not create the player,
     * so playWithPrepare relies on the player already existing.
     */
    internal fun setRtcDiscoveryUrl(url: String?) {
        if (url.isNullOrEmpty()) {
            if (_rtcDiscoveryUrl.isNullOrEmpty().not()) {
                _rtcDiscoveryUrl = ""
                releaseVideo()
                hidePlayerView()
            }
            return
        }

        if(configMetaData?.isWebRTC() == false) return
        if(isPlaying()) {
            if(_rtcDiscoveryUrl == url) return
        }

        _liveStreamUrl = null
        _rtcDiscoveryUrl = url
        _rtcSignalingUrl = null

        playWithPrepare()
    }

    /**
     * Releases and hides the player whenever an HLS or discovery field is non-null, including "",
     * before checking the new URL, even if that URL is then ignored. The remaining rules match
     * setRtcDiscoveryUrl.
     */
    internal fun setRtcSignalingUrl(url: String?) {
        if(_liveStreamUrl != null || _rtcDiscoveryUrl != null) {
            releaseVideo()
            hidePlayerView()
        }

        if (url.isNullOrEmpty()) {
            if (_rtcSignalingUrl.isNullOrEmpty().not()) {
                _rtcSignalingUrl = ""
                releaseVideo()
                hidePlayerView()
            }
            return
        }

        if(configMetaData?.isWebRTC() == false) return
        if(isPlaying()) {
            if(_rtcSignalingUrl == url) return
        }

        _liveStreamUrl = null
        _rtcDiscoveryUrl = null
        _rtcSignalingUrl = url

        playWithPrepare()
    }

    /**
     * Reading this creates the lazy dialog if it does not exist yet.
     */
    fun isChatInputViewShown(): Boolean {
        return chatInputDialog.isShowing
    }

    fun deviceMute() {
        playerViewListener.setDeviceMuted(true)
    }


    /**
     * The background image stays visible over a player that is not playing, and is hidden only
     * while playing.
     */
    fun showPlayerView() {
        errorImageView.visibility = View.INVISIBLE
        playerViewParent.visibility = View.VISIBLE
        if (playerViewListener.isPlaying()) {
            backgroundImageView.visibility = View.INVISIBLE
        } else {
            backgroundImageView.visibility = View.VISIBLE
        }
    }

    /**
     * The background image stays visible in place of the hidden player.
     */
    fun hidePlayerView() {
        errorImageView.visibility = View.INVISIBLE
        playerViewParent.visibility = View.INVISIBLE
        backgroundImageView.visibility = View.VISIBLE
    }

    /** @suppress */
    fun sendCommandMessage(command: String, payload: Map<String, Any>) {
        webView?.sendCommandMessage(command, payload)
    }


    /**
     * Chooses zoom for center-crop and fit otherwise, then sizes and positions all three views
     * using toDp conversions of the given values. The raw x and y and the converted size are
     * stored so leaving PIP can restore this layout.
     */
    fun setVideoPosition(x: Int, y: Int, width: Int, height: Int, isCenterCrop: Boolean) {
        debugIxmeRioLog("setVideoPosition = ($x, $y, $width, $height, $isCenterCrop)")
        if (isCenterCrop) {
            playerViewListener.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
            backgroundImageView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
            errorImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        } else {
            playerViewListener.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
            backgroundImageView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
            errorImageView.scaleType = ImageView.ScaleType.FIT_CENTER
        }

        landscapeX = x
        landscapeY = y

        val playerLayoutParams = LayoutParams(width.toDp(context).toInt(), height.toDp(context).toInt())

        setPlayerViewLayoutParamsForLandscape(playerLayoutParams)
        setPlayerViewPositionForLandscape(x.toDp(context), y.toDp(context))

        landscapeLayoutParams = playerLayoutParams

    }

}
