/*
 * Presenter that sits between the native video view and the web page in the player WebView. Calls
 * come in from the activity lifecycle, from page bridge calls, from phone-call and headset events
 * and from player callbacks. All of them read and write the shared fields below, such as the
 * stream URL, player state, replay mode and replay position. Replies go to the page through one
 * lazily built WebViewCallback. setConfiguration has to arrive before the player is created,
 * because playVideoByWeb and setLiveStreamUrl pass the tuning values and the replay-cache flag to
 * initializePlayer only at that moment.
 */
package cloud.ixmerio.sdk

import android.bluetooth.BluetoothProfile
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cloud.ixmerio.logger.IxmeRioLogType
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer.PlayWhenReadyChangeReason
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer.State
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer.State.STATE_BUFFERING
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer.State.STATE_ENDED
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer.State.STATE_IDLE
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer.State.STATE_READY
import cloud.ixmerio.sdk.extension.debug
import cloud.ixmerio.sdk.extension.error
import cloud.ixmerio.sdk.ui.IxmeRioPlayerWebView
import org.json.JSONArray
import org.json.JSONObject

class VideoViewPresenter(
    private val context: Context,
    private val view: VideoViewContract.View,
    private val webView: IxmeRioPlayerWebView
) : VideoViewContract.Presenter, IxmeRioAppInterfaceListener {

    override fun getLibraryVersionName(): String = "1.4.3"

    /**
     * Builds a new lambda on each call, and that lambda forwards every page log message to
     * IxmeRio.log under the WEB type.
     */
    override fun getWebLogCallback(): (String) -> Unit = { message -> IxmeRio.log(IxmeRioLogType.WEB, message) }

    /**
     * The system service is looked up on the first vibration, not when the presenter is
     * constructed.
     */
    private val vibratorService: Vibrator by lazy { context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator }
    /**
     * Created from webView on first use, so every message to the page after that goes through this
     * single instance.
     */
    private val webViewCallback: WebViewCallback by lazy { WebViewCallback(webView) }

    /**
     * Only onPlaybackStateChanged assigns this. playWithPrepare, playVideoByWeb, setLiveStreamUrl
     * and onIsPlayingChanged branch on the last reported value.
     */
    private var playerState: State = STATE_IDLE       // 플레이어 상태
    /**
     * An empty value means no stream. playWithPrepare returns early on it, and posterImageDownload
     * passes its emptiness to the view.
     */
    private var liveStreamUrl = ""             // 비디오 URL
    private var swipeDown = true               // swipe down 사용 여부
    /**
     * Three-state: null until setConfiguration sees isReplay or setReplayVideoSize runs. While it
     * is null, onStart and gainAudioFocus do not restart playback, and callStateOffHook pauses
     * only when the value is exactly false.
     */
    private var _isReplayMode: Boolean? = null // 다시보기 모드 여부
    private var isPipMode = false              // PIP 모드 여부
    /**
     * Set together by setRatio and setReplayVideoSize. getRatio and getPipAspectRatio read the
     * pair.
     */
    private var pipNumerator = 9               // PIP 비율 - numerator
    private var pipDenominator = 16            // PIP 비율 - denominator
    /**
     * Held in seconds and converted to milliseconds by multiplying by 1000 on seek, so 12.5
     * becomes 12500 ms.
     */
    private var currentPlaySec = 0f            // 다시보기 재생 위치(초)
    /**
     * Set by pause() and when a replay ends, cleared by playVideoByWeb. onStart uses it to pause
     * again after re-preparing a replay.
     */
    private var isReplaySelfPause = false      // 다시보기 시 사용자가 고의적으로 일시정지 했는지 여부
    private var campaignStatus = ""
    private var isMuted = false
    private var ixmeRioSound: IxmeRioSoundManager? = null
    /**
     * Set when a call ends and consumed by the next onStart, so it affects exactly one start.
     */
    private var callStateIdle = false
    /**
     * Set true in videoInitialized. Nothing in this class sets it back to false.
     */
    var isVideoInitialized = false
    /**
     * Both stay null until a ratio string parses, and isLandscapeVideo returns false while either
     * is null.
     */
    private var videoNumerator: Int? = null    // 비디오 비율 - numerator
    private var videoDenominator: Int? = null  // 비디오 비율 - denominator
    private var _isInitConfiguration = false    // 초기 설정 수신 여부
    private var _isReplayCached = false         // 다시보기 캐시 여부

    /**
     * Passed unchanged to initializePlayer. setConfiguration does not read a value for it.
     */
    private var _handleAudioFocus: Boolean = false
    /**
     * These defaults match the fallbacks in setConfiguration. If a payload has no
     * sdkClientSettings object at all, the values from an earlier configuration are kept instead
     * of being reset.
     */
    private var _minDurationForQualityIncreaseMs: Int = 2_000
    private var _maxDurationForQualityDecreaseMs:Int = 25_000
    private var _minDurationToRetainAfterDiscardMs: Int = 12_000
    private var _bandwidthFraction: Float = 0.55f
    private var _bufferedFractionToLiveEdgeForQualityIncrease: Float = 0.375f
    private var _minBufferMs: Int = 2_000
    private var _maxBufferMs: Int = 6_000
    private var _bufferForPlaybackMs: Int = 2_000
    private var _bufferForPlaybackAfterRebufferMs: Int = 1_000

    /**
     * A single shared instance, so setLifecycleObserver can remove it before adding it again.
     * Every lifecycle event of the owner is forwarded to the page.
     */
    private val observer = LifecycleEventObserver { _, event ->
        webViewCallback.sendLifecycleState(event)
    }

    /**
     * Returns the raw nullable flag, unlike isReplayMode(), which maps null to false.
     */
    fun isReplayMode_2(): Boolean? = _isReplayMode

    val isInitConfiguration: Boolean
        get() = _isInitConfiguration

    val isReplayCached: Boolean
        get() = _isReplayCached

    val handleAudioFocus: Boolean
        get() = _handleAudioFocus

    val minDurationForQualityIncreaseMs: Int
        get() = _minDurationForQualityIncreaseMs

    val maxDurationForQualityDecreaseMs: Int
        get() = _maxDurationForQualityDecreaseMs

    val minDurationToRetainAfterDiscardMs: Int
        get() = _minDurationToRetainAfterDiscardMs

    val bandwidthFraction: Float
        get() = _bandwidthFraction

    val bufferedFractionToLiveEdgeForQualityIncrease: Float
        get() = _bufferedFractionToLiveEdgeForQualityIncrease

    val minBufferMs: Int
        get() = _minBufferMs

    val maxBufferMs: Int
        get() = _maxBufferMs

    val bufferForPlaybackMs: Int
        get() = _bufferForPlaybackMs

    val bufferForPlaybackAfterRebufferMs: Int
        get() = _bufferForPlaybackAfterRebufferMs

    /**
     * Parses "W:H"; for example "16:9" stores numerator 16 and denominator 9. A string without
     * exactly one colon, or with a part that is not an integer, returns before any assignment, so
     * both fields keep their earlier values. The denominator's elvis return runs before its
     * assignment, so the two fields are updated together or not at all.
     */
    private fun setVideoAspectRatio(ratio: String?) {
        ratio?.let {
            val ratioList = ratio.split(":")
            if (ratioList.size == 2) {
                val numerator = ratioList[0].toIntOrNull() ?: return
                videoDenominator = ratioList[1].toIntOrNull() ?: return
                videoNumerator = numerator
                debug("videoNumerator=$videoNumerator, videoDenominator=$videoDenominator")
            }
        }
    }

    /**
     * Plays one 15 ms pulse. The amplitude comes from the type: HEAVY gives 250, MEDIUM 110, LIGHT
     * 70 and any other string 30, all within the 0–255 amplitude range of VibrationEffect.
     */
    private fun vibrateTask(vibrateType: String) {
        val defaultTimings = 30
        val largeTimings = 250
        val mediumTimings = 110
        val smallTimings = 70

        val vibrateTimings = 15L

        val amplitudeArray = when (vibrateType) {
            "HEAVY" -> largeTimings
            "MEDIUM" -> mediumTimings
            "LIGHT" -> smallTimings
            else -> defaultTimings
        }

        // The timings array and the amplitude array must have the same length, here one entry
        // each. The repeat index -1 plays the waveform once.
        val timings = longArrayOf(vibrateTimings)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibratorService.vibrate(
                VibrationEffect.createWaveform(
                    timings,
                    intArrayOf(amplitudeArray),
                    -1
                )
            )
        } else {
            // This pre-O duration form takes no amplitude, so the type has no effect here.
            vibratorService.vibrate(vibrateTimings)
        }
    }

    /**
     * If toString throws, the error is logged and an empty string is returned. sendChatMessage
     * then writes that empty string.
     */
    private fun toJson(json: JSONObject): String = try {
        json.toString().also { debug("toJson >> $it") }
    } catch (e: Exception) {
        error(e)
        ""
    }

    /**
     * Formats tag and description, for example log("onStart()", "x=1") becomes
     * "Presenter::onStart() >> x=1". An empty description drops the arrow.
     */
    private fun log(tag: String = "", description: String = "") =
        debug("Presenter::$tag ${if (description.isNotEmpty()) ">> $description" else ""}")

    override fun setSwipeDown(swipeDownEnabled: Boolean) {
        swipeDown = swipeDownEnabled
    }

    override fun isSwipeDown(): Boolean = swipeDown

    /** Lifecycle */
    override fun onCreate() {
        val playerLife = IxmeRio.PlayerLifecycle.CREATED
        log("onCreate()", "isPipMode=$isPipMode, playerState=$playerLife")
        IxmeRio.changedPlayerStatus(isPipMode, playerLife)
    }

    /**
     * After a call has ended, this start goes on only when auto-resume on call end is enabled. The
     * flag is cleared in both cases.
     */
    override fun onStart() {
        if (callStateIdle) {
            callStateIdle = false
            if (!IxmeRio.isAutoResumeVideoOnCallEnded()) {
                return
            }
        }

        // onStop stopped the player, so playback has to be prepared again. A replay restarts only
        // if it is not already playing; playWithPrepare then seeks back to currentPlaySec, and the
        // replay is paused again if the user had paused it. A live stream always re-prepares.
        // While the mode is null, nothing happens.
        when (_isReplayMode) {
            true -> {
                if (!view.isPlaying()) playWithPrepare()
                if (isReplaySelfPause) view.pauseVideo()
            }
            false -> playWithPrepare()
            null -> {}
        }
    }

    override fun onStop() {
        view.stopVideo()
    }

    /**
     * Clears the auth token and the join flag, reports DESTROYED with the current PIP flag,
     * releases the player and the sound manager, and finally resets the status to None.
     */
    override fun destroy() {
        val playerLife = IxmeRio.PlayerLifecycle.DESTROYED
        log("destroy()", "isPipMode=$isPipMode, playerState=$playerLife")
        IxmeRio.setAuthToken("")
        IxmeRio.setSuccessCampaignJoin(false)
        IxmeRio.changedPlayerStatus(isPipMode, playerLife)
        view.releasePlayer()
        ixmeRioSound?.release()
        IxmeRio.setStatus(IxmeRio.Status.None)
    }

    /**
     * Removing before adding keeps repeated calls with the same owner from registering the
     * observer twice.
     */
    fun setLifecycleObserver(owner: LifecycleOwner) {
        owner.lifecycle.apply {
            removeObserver(observer)
            addObserver(observer)
        }
    }
    /** !Lifecycle */

    /** AppInterface */
    override fun videoInitialized() {
        // Resets the join flag and tells the page the video is ready. When mute-on-start is
        // enabled, the page and the player are both muted, but the isMuted field is left
        // unchanged.
        IxmeRio.setSuccessCampaignJoin(false)
        webViewCallback.videoInitialized()
        isVideoInitialized = true
        if (IxmeRio.isMuteWhenPlayStart()) {
            webViewCallback.setVideoMute(true)
            view.mute(true)
        }
    }

    /**
     * Sets the status to PIP or Full and always reports lifecycle CREATED, both on entering and on
     * leaving PIP.
     */
    override fun onPIPModeChanged(isPipMode: Boolean) {
        this.isPipMode = isPipMode
        IxmeRio.setStatus(if (isPipMode) IxmeRio.Status.PIP else IxmeRio.Status.Full)
        webViewCallback.onPIPModeChanged(isPipMode)
        val playerLife = IxmeRio.PlayerLifecycle.CREATED
        IxmeRio.changedPlayerStatus(this.isPipMode, playerLife)
        log("onPIPModeChanged($isPipMode)", "isPipMode=${this.isPipMode}, playerState=$playerLife")
    }

    /**
     * The initialized flag and the zeroed replay position are set before parsing, so they stay set
     * even if the payload fails. Any missing required key (the chat input texts, max length or
     * campaignInfo) throws inside the try. Everything after it is then skipped, including
     * landingComplete and the campaign callbacks.
     */
    override fun setConfiguration(payload: String) {
        _isInitConfiguration = true
        currentPlaySec = 0f

        try {
            view.resetInternalProperty()

            val json = JSONObject(payload)
            val placeholder = json.getString("chatInputPlaceholderText")
            val sendText = json.getString("chatInputSendText")
            val maxLength = json.getInt("chatInputMaxLength")
            val campaignInfo = json.getJSONObject("campaignInfo")
            // If isReplay is absent, the earlier value is kept, which may still be null.
            if (json.has("isReplay")) _isReplayMode = json.getBoolean("isReplay")

            // Landscape means numerator greater than denominator: "16:9" goes landscape, while
            // "9:16" or "1:1" goes fixed portrait. If the string does not parse, the ratio from an
            // earlier configuration decides the orientation.
            if (json.has("videoAspectRatio")) {
                val videoAspectRatio = json.getString("videoAspectRatio")
                setVideoAspectRatio(videoAspectRatio)

                if (isLandscapeVideo()) {
                    view.setLandscapeMode()
                    view.setAspectRatio(videoAspectRatio, isLandscape=true)
                } else {                                     // 세로모드일 경우 세로로 고정
                    view.setFixedPortrait()
                    view.setStatusBarTransparent()
                    view.setAspectRatio(videoAspectRatio, isLandscape=false)
                }
            } else {
                view.setFixedPortrait()             // 세로로 고정
                view.setStatusBarTransparent()
            }

            // Optional block. When the object is present, each key falls back to its own default
            // if it is missing or of the wrong type. Doubles are narrowed to Float, so 0.6 becomes
            // 0.6f.
            kotlin.runCatching { json.getJSONObject("sdkClientSettings") }.getOrNull()?.run {
                _isReplayCached =  kotlin.runCatching { getBoolean("isReplayCached") }.getOrNull() ?: false
                _minDurationForQualityIncreaseMs = kotlin.runCatching { getInt("minDurationForQualityIncreaseMs")}.getOrNull() ?: 2_000
                _maxDurationForQualityDecreaseMs = kotlin.runCatching { getInt("maxDurationForQualityDecreaseMs")}.getOrNull() ?: 25_000
                _minDurationToRetainAfterDiscardMs = kotlin.runCatching { getInt("minDurationToRetainAfterDiscardMs")}.getOrNull() ?: 12_000
                _bandwidthFraction = (kotlin.runCatching { getDouble("bandwidthFraction") }.getOrNull() ?: 0.55).toFloat()
                _bufferedFractionToLiveEdgeForQualityIncrease =  (kotlin.runCatching { getDouble("bufferedFractionToLiveEdgeForQualityIncrease") }.getOrNull() ?: 0.375).toFloat()
                _minBufferMs = kotlin.runCatching { getInt("minBufferMs")}.getOrNull() ?: 2_000
                _maxBufferMs = kotlin.runCatching { getInt("maxBufferMs")}.getOrNull() ?: 6_000
                _bufferForPlaybackMs = kotlin.runCatching { getInt("bufferForPlaybackMs")}.getOrNull() ?: 2_000
                _bufferForPlaybackAfterRebufferMs = kotlin.runCatching { getInt("bufferForPlaybackAfterRebufferMs")}.getOrNull() ?: 1_000
            }

            // These run only after every required key has parsed. The campaign info is handed to
            // both handler callbacks and then logged.
            view.landingComplete()
            IxmeRio.handler?.campaignInfo(campaignInfo)
            IxmeRio.handler?.onCampaignInfo(campaignInfo)
            IxmeRio.log(IxmeRioLogType.CALLBACK,"onCampaignInfo=${campaignInfo}")
            view.setChatInputViewInfo(placeholder, sendText, maxLength)
            view.checkAccessibility()
            view.sendSafeAreaOnRotationChanged()
        } catch (e: Exception) {
            error(e)
        }
    }

    /**
     * A page-driven pause goes through pause(), so onStart treats it as a user pause. Play goes
     * through playVideoByWeb, which clears that mark.
     */
    override fun setIsPlayingVideo(isPlaying: Boolean) {
        when (isPlaying) {
            true -> playVideoByWeb()
            false -> pause()
        }
    }

    override fun setScreenOrientation(orientation: String) {
        view.setScreenOrientation(orientation)
    }

    /**
     * A count of zero clears the native chat input. Any other count leaves it as it is.
     */
    override fun written(count: Int) {
        if (count == 0) view.clearChatInput()
    }

    /**
     * The object is turned into a string and passed to the String overload, which parses it back
     * into a JSONObject.
     */
    override fun setSafeAreaMargin(left: Int, top: Int, right: Int, bottom: Int, orientation: Int) {
        sendCommandMessage("SET_SAFE_AREA_MARGIN", JSONObject().apply {
            put("left", left)
            put("top", top)
            put("right", right)
            put("bottom", bottom)
            put("orientation", orientation)
        }.toString())
    }

    /**
     * If play is not kept on unplug, this is treated as losing audio focus. Otherwise the device
     * is muted only when mute-on-unplug is enabled.
     */
    override fun headsetOff() {
        if (!IxmeRio.isKeepPlayVideoOnHeadphoneUnplugged()) lossAudioFocus()
        else {
            if (IxmeRio.isMuteVideoOnHeadphoneUnplugged()) view.deviceMute()
        }
    }

    /**
     * A state of 0 is the unplug broadcast and is ignored here. Any other value, including -1 when
     * the extra is missing, calls gainAudioFocus.
     */
    override fun headsetPlugAction(intent: Intent) {
        val state = intent.getIntExtra("state", -1)
        when (state) {
            0 -> {
                VideoViewPresenter@ return
            }
            else -> gainAudioFocus()
        }
    }

    /**
     * Only STATE_DISCONNECTED is ignored. Connecting, connected, disconnecting and a missing extra
     * (-1) all call gainAudioFocus.
     */
    override fun bluetoothHeadsetConnectionStateChanged(intent: Intent) {
        when (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)) {
            BluetoothProfile.STATE_DISCONNECTED -> {
                return
            }
            else -> gainAudioFocus()
        }
    }

    override fun onSuccessCampaignJoin() {
        IxmeRio.setSuccessCampaignJoin(true)
    }

    /**
     * An empty key is ignored, so the current campaign key stays.
     */
    override fun willRedirectCampaign(ck: String) {
        if(ck.isNotEmpty()) {
            IxmeRio.setCampaignKey(ck)
        }
    }

    /**
     * The flag is set before the settings read, so onStart sees it even if the read throws. When
     * zen_mode reads 0 and auto-resume is off, lossAudioFocus runs 1000 ms later on the main
     * looper. When auto-resume is on, focus is gained at once. Any other zen_mode value does
     * nothing here.
     */
    override fun callStateIdle() {
        callStateIdle = true
        try {
            val zenMode = Settings.Global.getInt(context.contentResolver, "zen_mode")
            if (zenMode == 0) {
                when (IxmeRio.isAutoResumeVideoOnCallEnded()) {
                    false -> Handler(Looper.getMainLooper()).postDelayed({ lossAudioFocus() }, 1000)
                    true -> VideoViewPresenter@ gainAudioFocus()
                }
            }
        } catch (e: Settings.SettingNotFoundException) {
            error(e)
        }
    }

    override fun callStateOffHook() {
        // Pauses only a live stream. Replay mode, or a mode still null, keeps playing.
        if (_isReplayMode == false) view.pauseVideo()
    }

    /**
     * Audio focus is treated as lost only when the zen_mode global setting reads 0.
     */
    override fun callStateRinging() {
        try {
            val zenMode = Settings.Global.getInt(context.contentResolver, "zen_mode")
            debug("zenMode[$zenMode]")
            if (zenMode == 0) lossAudioFocus()
        } catch (e: Settings.SettingNotFoundException) {
            error(e)
        }
    }

    override fun pause() {
        isReplaySelfPause = true
        view.pauseVideo()
    }

    /**
     * Order matters. The stream is prepared, an ended player is rewound to 0, and then a replay
     * plays and seeks to the saved position, so 83.2 s becomes 83200 ms and overrides the rewind.
     * A live stream hides the reload button before playing.
     */
    override fun playWithPrepare() {
        log("playWithPrepare()")
        if (liveStreamUrl.isEmpty()) return debug("Empty liveStreamUrl. return ~")

        // stream url prepare
        view.prepareVideo(liveStreamUrl)
        if (playerState == STATE_ENDED) view.seekTo(0)

        if (_isReplayMode == true) {
            view.playVideo()
            debug("replay video current position : ${currentPlaySec}sec")
            view.seekTo((currentPlaySec * 1000).toLong())
        } else {
            webViewCallback.reloadBtn(false)
            view.playVideo()
        }
    }

    /**
     * Re-prepares the stream and logs a retry. It does nothing while no URL is set.
     */
    override fun retryVideoPlay() {
        if (liveStreamUrl.isNotEmpty()) {
            playWithPrepare()
            IxmeRio.log(IxmeRioLogType.APP, "플레이어 재생 상태 : retry")
        }
    }

    /**
     * Clears the user-pause mark first. An existing player plays when READY, is left alone while
     * BUFFERING, and is fully re-prepared when IDLE or ENDED. Without a player, one is created
     * from the current configuration and then prepared. Replay caching is requested only when
     * caching is enabled and replay mode is exactly true.
     */
    override fun playVideoByWeb() {
        isReplaySelfPause = false
        if (view.isPlayerInit()) {
            when (playerState) {
                STATE_READY -> view.playVideo()
                STATE_BUFFERING -> return
                else -> playWithPrepare()
            }
        } else {
            view.initializePlayer(
                _isReplayCached = (_isReplayCached && _isReplayMode == true),
                _handleAudioFocus = _handleAudioFocus,
                _minDurationForQualityIncreaseMs = _minDurationForQualityIncreaseMs,
                _maxDurationForQualityDecreaseMs = _maxDurationForQualityDecreaseMs,
                _minDurationToRetainAfterDiscardMs = _minDurationToRetainAfterDiscardMs,
                _bandwidthFraction = _bandwidthFraction,
                _bufferedFractionToLiveEdgeForQualityIncrease = _bufferedFractionToLiveEdgeForQualityIncrease,
                _minBufferMs = _minBufferMs,
                _maxBufferMs = _maxBufferMs,
                _bufferForPlaybackMs = _bufferForPlaybackMs,
                _bufferForPlaybackAfterRebufferMs = _bufferForPlaybackAfterRebufferMs,
            )
            playWithPrepare()
        }
    }

    override fun reloadVideo() {
        playWithPrepare()
    }

    override fun onReceivedCommand(context: Context, command: String, data: JSONObject) {
        IxmeRio.handler?.onReceivedCommand(context, command, data)
    }

    /**
     * The second argument tells the view whether there is no stream URL yet.
     */
    override fun posterImageDownload(imageUrl: String?) {
        view.showPosterImage(imageUrl, liveStreamUrl.isEmpty())
    }

    /**
     * A null or empty URL releases and hides the player only if a URL was set before, so repeated
     * empty calls do nothing. The field is updated before the busy check. The same URL while READY
     * or BUFFERING is ignored, but a new URL, or the same one while IDLE or ENDED, creates the
     * player if needed and prepares it.
     */
    override fun setLiveStreamUrl(url: String?) {
        if (url.isNullOrEmpty()) {
            if (liveStreamUrl.isNotEmpty()) {
                liveStreamUrl = ""
                view.releasePlayer()
                view.hidePlayerView()
            }
        } else {
            val preLiveStreamUrl = liveStreamUrl
            liveStreamUrl = url
            val isLiveStreamSame = preLiveStreamUrl == url
            val currentPlayerState = playerState
            val isPlayerBusy = (currentPlayerState == STATE_READY || currentPlayerState == STATE_BUFFERING)
            if(isLiveStreamSame && isPlayerBusy) return

            if (!view.isPlayerInit()) {
                view.initializePlayer(
                    _handleAudioFocus = _handleAudioFocus,
                    _isReplayCached = (_isReplayCached && _isReplayMode == true),
                    _minDurationForQualityIncreaseMs = _minDurationForQualityIncreaseMs,
                    _maxDurationForQualityDecreaseMs = _maxDurationForQualityDecreaseMs,
                    _minDurationToRetainAfterDiscardMs = _minDurationToRetainAfterDiscardMs,
                    _bandwidthFraction = _bandwidthFraction,
                    _bufferedFractionToLiveEdgeForQualityIncrease = _bufferedFractionToLiveEdgeForQualityIncrease,
                    _minBufferMs = _minBufferMs,
                    _maxBufferMs = _maxBufferMs,
                    _bufferForPlaybackMs = _bufferForPlaybackMs,
                    _bufferForPlaybackAfterRebufferMs = _bufferForPlaybackAfterRebufferMs
                )
            }
            playWithPrepare()
        }
    }

    override fun onPIPClicked() {
        view.enterPIP(true)
    }

    override fun onChatClicked() {
        view.showChatInputView()
    }

    override fun onClickShareButton(data: IxmeRioPlayerShareData) {
        view.showShareSheet(data.url ?: "")
    }

    /**
     * Returns false until both parts are known. For example 16 over 9 gives true, and 9 over 16 or
     * 1 over 1 gives false.
     */
    override fun isLandscapeVideo(): Boolean {
        val numerator = videoNumerator ?: return false
        val denominator = videoDenominator ?: return false
        return numerator > denominator
    }

    /**
     * With the defaults this returns "9:16".
     */
    override fun getPipAspectRatio(): String = "$pipNumerator:$pipDenominator"
    override fun showNativeDebug() {
        view.showIxmeRioLogViewer()
    }

    override fun onConfigReceived(videoAspectRatio: String) {
        setVideoAspectRatio(videoAspectRatio)
    }

    override fun vibrate(type: String) {
        vibrateTask(type)
    }

    /**
     * The previous manager is released before it is replaced, so only one set of sounds is held at
     * a time.
     */
    override fun setSounds(context: Context, sounds: JSONArray) {
        ixmeRioSound?.release()
        ixmeRioSound = IxmeRioSoundManager(
            context,
            sounds
        )
    }

    /**
     * Does nothing until setSounds has created a manager.
     */
    override fun playSound(alias: String, url: String) {
        ixmeRioSound?.play(alias, url)
    }

    override fun stopSound(alias: String) {
        ixmeRioSound?.stop(alias)
    }

    /**
     * Opens the URI with ACTION_VIEW. When no app can handle it, the ActivityNotFoundException is
     * logged and nothing else happens.
     */
    override fun openDeeplink(scheme: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, scheme)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            error(e)
        }
    }

    override fun setVideoPosition(xRatio: Int, yRatio: Int, widthRatio: Int, heightRatio: Int, isAnimation: Boolean) {
        view.setVideoPosition(xRatio, yRatio, widthRatio, heightRatio, isAnimation)
    }

    override fun onChangedVideoExpanded(isExpanded: Boolean) {
        view.setVideoExpanded(isExpanded)
    }

    /**
     * A null type is ignored. PIP enters PIP (or skips it), brings the screen to the front and
     * then calls both navigation overloads 500 ms later. KEEP calls them at once. CLOSE closes
     * first and calls them 500 ms later. Any other action type does nothing.
     */
    override fun navigation(type: String?) {
        type ?: return
        when(IxmeRio.getNextActionOnHandleNavigation()) {
            IxmeRio.ActionType.PIP -> {
                view.enterPipOrSkip()
                view.moveToFront()
                Handler(Looper.getMainLooper()).postDelayed({
                    IxmeRio.navigation(type)
                    IxmeRio.navigation(context, type)
                }, 500)
            }
            IxmeRio.ActionType.KEEP -> {
                IxmeRio.navigation(type)
                IxmeRio.navigation(context, type)
            }
            IxmeRio.ActionType.CLOSE -> {
                IxmeRio.close()
                Handler(Looper.getMainLooper()).postDelayed({
                    IxmeRio.navigation(type)
                    IxmeRio.navigation(context, type)
                }, 500)
            }
            else -> return
        }
    }

    /**
     * A null key is ignored. Each callback passes couponKey back with its result, so the page can
     * match results to its request. Both couponResult overloads are relayed.
     */
    override fun downloadCoupon(couponKey: String?) {
        couponKey ?: return
        IxmeRio.downloadCoupon(context, couponKey, object : IxmeRioHandlerCallback {
            override fun complete() {
                webViewCallback.completeDownloadCoupon(couponKey)
            }

            override fun couponResult(result: Boolean, message: String, couponStatus: String, alertType: String) {
                webViewCallback.couponDownloadResult(couponKey, result, message, couponStatus, alertType)
            }

            override fun couponResult(
                result: Boolean,
                message: String?,
                couponStatus: IxmeRio.CouponPopupStatus,
                alertType: IxmeRio.CouponPopupResultAlertType?
            ) {
                webViewCallback.couponDownloadResult(couponKey, result, message, couponStatus, alertType)
            }
        })
    }

    override fun close() {
        view.close()
    }

    /**
     * Besides setConfiguration, this is the only place that sets replay mode, and it always sets
     * it to true.
     */
    override fun setReplayVideoSize(x: Int, y: Int) {
        pipNumerator = x
        pipDenominator = y
        _isReplayMode = true
    }

    /**
     * Float division, so a zero denominator yields Infinity or NaN instead of throwing. With the
     * defaults this is 9/16 = 0.5625.
     */
    override fun getRatio(): Float = pipNumerator.toFloat() / pipDenominator

    /**
     * Stores the position in seconds so that a later playWithPrepare returns to it, and seeks in
     * milliseconds.
     */
    override fun seekTo(position: Float) {
        currentPlaySec = position
        view.seekTo((position * 1000).toLong())
    }

    /**
     * id, type and payload are required. If any is missing, the error is logged and no callback is
     * registered, so the page gets no completion for that action.
     */
    override fun customAction(obj: JSONObject) {
        try {
            val id = obj.getString("id")
            val type = obj.getString("type")
            val payload = obj.getJSONObject("payload")

            IxmeRio.customAction(context, id, type, payload, object : IxmeRioHandlerCallback {
                override fun complete() {
                    webViewCallback.completeCustomAction(id)
                }
                override fun customActionResult(result: Boolean, message: String, couponStatus: String, alertType: String) {
                    webViewCallback.customActionResult(id, result, message, couponStatus, alertType)
                }
                override fun customActionResult(
                    result: Boolean,
                    message: String?,
                    couponStatus: IxmeRio.CouponPopupStatus,
                    alertType: IxmeRio.CouponPopupResultAlertType?
                ) {
                    webViewCallback.customActionResult(id, result, message, couponStatus, alertType)
                }
            })
        } catch (e: Exception) {
            error(e)
        }
    }

    /**
     * Keeps the status for getCampaignStatus and passes it to both handler callbacks.
     */
    override fun onCampaignStatusChanged(status: String) {
        campaignStatus = status
        IxmeRio.handler?.changeCampaignStatus(context, status)
        IxmeRio.handler?.onChangeCampaignStatus(context, status)
    }

    override fun error(error: IxmeRioCommonError) {
        IxmeRio.onError(context, error)
    }

    /**
     * The position is kept only in replay mode, but it is always forwarded to the page.
     */
    override fun videoTimeUpdated(time: Float) {
        if (_isReplayMode == true) currentPlaySec = time
        webViewCallback.onVideoTimeUpdated(time)
    }

    /**
     * On READY the duration is sent to the page in seconds, so 95000 ms becomes 95.0.
     */
    override fun onPlaybackStateChanged(state: State) {

        playerState = state
        debug("onPlaybackStateChanged : playerState=$playerState")

        if (playerState == STATE_READY) {
            webViewCallback.onVideoDurationChanged(view.duration().toFloat() / 1000)
        }

        if (playerState == STATE_BUFFERING) {
            IxmeRio.log(IxmeRioLogType.APP, "플레이어 재생 상태 : loading")
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        debug("onIsPlayingChanged : playerState=$playerState, isPlaying=$isPlaying")
        IxmeRio.log(IxmeRioLogType.APP, "플레이어 재생 상태 : ${if (isPlaying) "play" else "pause"}")

        // The view is shown only when playback is actually running, not while buffering.
        if (isPlaying && playerState != STATE_BUFFERING) view.showPlayerView()

        /** 다시보기 종료 시 재생 위치를 처음으로 되돌리고 일시정지 */
        if (_isReplayMode == true && !isPlaying && playerState == STATE_ENDED) {
            // Marking this as a user pause means the next onStart re-prepares the replay from 0
            // but leaves it paused.
            currentPlaySec = 0f
            view.pauseVideo()
            isReplaySelfPause = true
        }

        webViewCallback.setIsPlayingVideo(isPlaying)
    }

    /**
     * Retries only while a stream URL is set, and retryVideoPlay checks the URL again.
     */
    override fun onPlayerError() {
        if (liveStreamUrl.isNotEmpty()) {
            retryVideoPlay()
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: PlayWhenReadyChangeReason) {
        debug("onPlayWhenReadyChanged(playWhenReady=$playWhenReady, reason=$reason)")
        // Only pauses caused by audio focus loss are handled. Other pauses are ignored here.
        if (!playWhenReady &&
            reason == PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS
        ) {
            lossAudioFocus()
        }
    }

    /**
     * When an app listener is set, it alone is told and the player is left alone. Otherwise a
     * playing video is paused and, for a live stream, the reload button is shown.
     */
    fun lossAudioFocus() {
        IxmeRio.log("audio_loss", IxmeRioLog.Feature.ACTION)
        // 오디오 포커스 설정한 경우 콜백으로만 전달
        if (IxmeRio.onAudioFocusListener != null) {
            IxmeRio.onAudioFocusListener?.onLoss()
        } else {
            if (!view.isPlaying()) return
            view.pauseVideo()
            if (_isReplayMode == false) {
                webViewCallback.reloadBtn(true)
            }
        }
    }

    /**
     * When an app listener is set, it alone is told. Otherwise nothing happens if the video is
     * already playing. A replay resumes in place, a live stream is fully re-prepared, and a null
     * mode starts nothing. The reload button is hidden only for a live stream.
     */
    fun gainAudioFocus() {
        IxmeRio.log("audio_gain", IxmeRioLog.Feature.ACTION)
        // 오디오 포커스 설정한 경우 콜백으로만 전달
        if (IxmeRio.onAudioFocusListener != null) {
            IxmeRio.onAudioFocusListener?.onGain()
        } else {
            if (view.isPlaying()) return
            _isReplayMode?.let { isReplay ->
                if (isReplay) view.playVideo()
                else playWithPrepare()
            }
            if (_isReplayMode == false) {
                webViewCallback.reloadBtn(false)
            }
        }
    }

    fun sendWebVideoMute(isMuted: Boolean) {
        webViewCallback.setVideoMute(isMuted)
    }

    override fun onKeyboardHide() {
        webViewCallback.hiddenChatInput()
        webViewCallback.setChatListMarginBottom(0)
    }

    /**
     * Passes the enter-PIP-on-back setting along with the command, so the page knows whether the
     * back press will enter PIP.
     */
    override fun onActivityBackPressed() {
        val json = JSONObject()
        json.put("isEnterPipModeOnBackPressed", IxmeRio.isEnterPipModeOnBackPressed())
        sendCommandMessage("ON_CLICK_SYSTEM_BACK_BUTTON", json.toString())
    }

    override fun setChatListMarginBottom(marginBottom: Int) {
        webViewCallback.setChatListMarginBottom(marginBottom)
    }

    /**
     * Wraps the text as {"message": ...}. If serialization fails, toJson returns an empty string
     * and that is what gets written.
     */
    override fun sendChatMessage(message: String) {
        webViewCallback.write(toJson(JSONObject().apply {
            put("message", message)
        }))
    }

    /**
     * A mode not yet known counts as not replay.
     */
    override fun isReplayMode(): Boolean {
        return _isReplayMode ?: false
    }

    /**
     * Updates the stored PIP ratio first, so getRatio and getPipAspectRatio match what the view
     * was given.
     */
    override fun setRatio(x: Int, y: Int, animation: Boolean) {
        pipNumerator = x
        pipDenominator = y
        view.setAspectRatio(pipNumerator, pipDenominator, animation)
    }

    override fun getCampaignStatus(): String {
        return campaignStatus
    }

    override fun metadataUpdated(json: String) {
        webViewCallback.onVideoMetadataUpdated(json)
    }

    override fun setUserName(payload: String) {
        try {
            IxmeRio.handler?.onSetUserName(JSONObject(payload))
            IxmeRio.log(IxmeRioLogType.CALLBACK,"onSetUserName >> $payload")
        } catch (e: Exception) {
            error(e)
        }
    }

    /**
     * A null payload is ignored. The payload must parse as a JSON object, or the error is logged
     * and nothing is sent. With a null command, JSONObject.put removes the key, so "command" is
     * left out.
     */
    override fun sendCommandMessage(command: String?, payload: String?) {
        if (payload == null) return
        try {
            val json = JSONObject()
            json.put("command", command)
            json.put("payload", JSONObject(payload))
            webViewCallback.sendCommandMessage(json.toString())
        } catch (e: Exception) {
            error(e)
        }
    }

    /**
     * The same as the String overload, except that the payload object is embedded without
     * re-parsing and the envelope goes to the page as a JSONObject.
     */
    override fun sendCommandMessage(command: String?, payload: JSONObject?) {
        if (payload == null) return
        try {
            val json = JSONObject()
            json.put("command", command)
            json.put("payload", payload)
            webViewCallback.sendCommandMessage(json)
        } catch (e: Exception) {
            error(e)
        }
    }

    /**
     * Unmuting also asks the view to regain audio. Muting only silences the player.
     */
    override fun setVideoMute(isMuted: Boolean) {
        this.isMuted = isMuted
        view.mute(isMuted)
        if (!isMuted) {
            view.gainAudio()
        }
    }

    override fun setPlaybackSpeed(speed: Float) {
        view.setPlaybackSpeed(speed)
    }

    // Bridge-listener members the page interface asks for (the player view holds the state)
    override fun isPlaying(): Boolean = view.isPlaying()

    /**
     * Returns the flag last set by setVideoMute.
     */
    override fun isMuted(): Boolean = isMuted

    /**
     * Unlike playVideoByWeb, this does not clear the user-pause mark.
     */
    override fun play() {
        view.playVideo()
    }

    // The legacy player keeps no activity type.
    override fun onChangedActivityType(activityType: String) {}
    /** !AppInterface */
}
