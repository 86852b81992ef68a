/*
 * Connects a web-based player UI to a native video player. Web-view bridge callbacks arrive
 * through the listener interface this class implements, and native player callbacks arrive through
 * the public on* methods. Each is relayed to the other side through `listener` (player and screen
 * actions), `webView` (messages to the page) and the static `IxmeRioBasePlayer` facade.
 * `setConfiguration` should run first: it sets the replay flag, the stream-type config
 * (`configMetaData`) and the buffer tuning that later `setLiveStreamUrl`/`playVideoByWeb` calls
 * pass to `initializePlayer`. The three source URLs, `playerState`, `_isReplayMode` and
 * `currentPlaySec` are shared by the prepare and resume paths.
 */
package cloud.ixmerio.sdk

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.annotation.Keep
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.rotation
import cloud.ixmerio.sdk.common.utils.IxmeRioBaseViewModel
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkChecker
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.IxmeRioEvent
import cloud.ixmerio.sdk.network.IxmeRioNetworkPlayerService
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerCampaignEventTraceInfo
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerEventTraceRequest
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveResponse
import cloud.ixmerio.sdk.ui.IxmeRioPlayerWebView
import cloud.ixmerio.sdk.utils.IxmeRioSoundManager
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Passing the activity lifecycle to the base class ties `viewModelScope` coroutines to this
 * screen.
 */
internal class IxmeRioBasePlayerViewModel(
    private val activity: ComponentActivity,
    private val listener: IxmeRioBasePlayerViewModelListener,
    internal val webView: IxmeRioPlayerWebView,
    private val playerService: IxmeRioNetworkPlayerService,
) : IxmeRioBaseViewModel(activity.lifecycle),
    IxmeRioPlayerBridgeInterfaceListener {

    /**
     * Lazy, so the sound manager is built on the first play, stop or release call; `destroy` calls
     * release, so it is built at that point if no sound was ever played.
     */
    private val ixmeRioSound: IxmeRioSoundManager by lazy { IxmeRioSoundManager(activity) }

    @Suppress("PrivatePropertyName")
    private val vibratorService: Vibrator? by lazy { activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator }

    /**
     * Set to true only by `videoInitialized`; nothing in this class sets it back to false.
     */
    var isVideoInitialized = false

    @Suppress("PrivatePropertyName")
    private val _campaignMetaDataSuccessLiveData = MutableLiveData<IxmeRioPlayerLiveResponse>()

    @Suppress("PrivatePropertyName")
    private val _campaignMetaDataFailedLiveData = MutableLiveData<Boolean>()

    val campaignMetaDataSuccessLiveData: LiveData<IxmeRioPlayerLiveResponse>
        get() = _campaignMetaDataSuccessLiveData

    val campaignMetaDataFailedLiveData: LiveData<Boolean>
        get() = _campaignMetaDataFailedLiveData

    /**
     * The last state reported through `onPlaybackStateChanged`. The prepare, resume and no-restart
     * checks read it, so it is only current if the player keeps reporting.
     */
    private var playerState: IxmeRioExoPlayer.State = IxmeRioExoPlayer.State.STATE_IDLE
    /**
     * Only one of the three source URLs holds a value after any successful set, because each
     * setter nulls the other two. Clearing a URL sets it to an empty string, not null.
     */
    private var _liveStreamUrl: String? = null
    val liveStreamUrl: String?
        get() = _liveStreamUrl
    private var _rtcDiscoveryUrl: String? = null
    val rtcDiscoveryUrl: String?
        get() = _rtcDiscoveryUrl
    private var _rtcSignalingUrl: String? = null
    val rtcSignalingUrl: String?
        get() = _rtcSignalingUrl
    /**
     * Null until a configuration is parsed. While it is null, `onStart` does nothing, and the `==
     * false` checks in the audio-focus methods also fail.
     */
    private var _isReplayMode: Boolean? = null
    val isReplayMode: Boolean?
        get() = _isReplayMode
    private var isPipMode = false
    /**
     * The picture-in-picture ratio is 9:16 by default, so `ratio` is 9 / 16 = 0.5625 until
     * `setRatio` changes it.
     */
    private var _pipNumerator: Int = 9
    private var _pipDenominator: Int = 16
    val ratio: Float
        get() = _pipNumerator.toFloat() / _pipDenominator.toFloat()
    val isSwipeDown: Boolean
        get() = _isSwipeDown
    /**
     * Playback position in seconds, used to resume a replay. It is written by `seekTo` and by
     * `videoTimeUpdated` (replay only), and reset to 0 by `setConfiguration` and at replay end.
     */
    private var currentPlaySec: Float = 0.0f

    /**
     * True after a pause the user or page asked for. `onStart` uses it to keep a replay paused
     * after the app returns to the foreground.
     */
    private var _isReplaySelfPause = false

    private fun log(func: String = "", message: String = "") {
        debugIxmeRioLog("Presenter::$func ${if (message.isNotEmpty()) ">> $message" else ""}")
    }

    /**
     * Becomes true as soon as a configuration arrives, even if parsing it then fails.
     */
    private var _isInitConfiguration = false
    val isInitConfiguration
        get() = _isInitConfiguration
    private var _isReplayCached = false
    val isReplayCached
        get() = _isReplayCached
    private var _handleAudioFocus = false
    val handleAudioFocus
        get() = _handleAudioFocus
    /**
     * These defaults match the fallbacks in `setConfiguration`. They reach the player only when
     * `initializePlayer` is called, so a later change does not affect a player that already
     * exists.
     */
    private var _minDurationForQualityIncreaseMs = 2000
    val minDurationForQualityIncreaseMs
        get() = _minDurationForQualityIncreaseMs
    private var _maxDurationForQualityDecreaseMs = 25000
    val maxDurationForQualityDecreaseMs
        get() = _maxDurationForQualityDecreaseMs
    private var _minDurationToRetainAfterDiscardMs = 12000
    val minDurationToRetainAfterDiscardMs
        get() = _minDurationToRetainAfterDiscardMs
    private var _bandwidthFraction = 0.55f
    val bandwidthFraction
        get() = _bandwidthFraction
    private var _bufferedFractionToLiveEdgeForQualityIncrease = 0.375f
    val bufferedFractionToLiveEdgeForQualityIncrease
        get() = _bufferedFractionToLiveEdgeForQualityIncrease
    /**
     * Under LLHLS this value is read from the `...ForLLHLS` setting keys instead.
     */
    private var _minBufferMs = 2000
    val minBufferMs
        get() = _minBufferMs
    private var _maxBufferMs = 6000
    val maxBufferMs
        get() = _maxBufferMs
    private var _bufferForPlaybackMs = 2000
    val bufferForPlaybackMs
        get() = _bufferForPlaybackMs
    private var _bufferForPlaybackAfterRebufferMs = 1000
    val bufferForPlaybackAfterRebufferMs
        get() = _bufferForPlaybackAfterRebufferMs

    /**
     * Picks the source in fixed priority: HLS, then RTC signaling, then RTC discovery. If none is
     * set it returns before any play, seek or mute call.
     */
    private fun playWithPrepare() {
        log("playWithPrepare()")
        when {
            _liveStreamUrl.isNullOrEmpty().not() -> {
                listener.prepareHlsVideo(_liveStreamUrl)
            }
            _rtcSignalingUrl.isNullOrEmpty().not() -> {
                listener.prepareRtcSignalingVideo(_rtcSignalingUrl)
            }
            _rtcDiscoveryUrl.isNullOrEmpty().not() -> {
                listener.prepareRtcDiscoveryVideo(_rtcDiscoveryUrl)
            }
            else -> return
        }

        // Rewinds an ended stream so that play starts again from the beginning.
        if (playerState == IxmeRioExoPlayer.State.STATE_ENDED) {
            listener.seekTo(0L)
        }
        if (_isReplayMode != true) {
            webView.reloadBtn(false)
            listener.playVideo()
        } else {
            listener.playVideo()
            debugIxmeRioLog("replay video current position : ${currentPlaySec}sec")
            listener.seekTo((currentPlaySec * 1000).toLong())
        }
        // Reapplies the current mute state. Through `setVideoMute`, an unmuted player also asks
        // for audio again.
        setVideoMute(isMuted())
    }

    /**
     * Maps the page's strength name to an amplitude: LIGHT 70, MEDIUM 110, HEAVY 250, and anything
     * else 30, all for a single 15 ms pulse.
     */
    private fun vibrateTask(type: String) {
        val _amplitude = when (type) {
            "LIGHT" -> 70
            "MEDIUM" -> 110
            "HEAVY" -> 250
            else -> 30
        }
        val _duration = 15L
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The waveform has one 15 ms segment at the chosen amplitude, and the -1 repeat index
            // plays it once.
            vibratorService?.vibrate(
                VibrationEffect.createWaveform(
                    longArrayOf(_duration),
                    intArrayOf(_amplitude),
                    -1
                )
            )
        } else {
            // Before API 26 amplitude cannot be set, so the pattern is a 0 ms wait and then 15 ms
            // of vibration at the device default strength.
            vibratorService?.vibrate(longArrayOf(0L, _duration), -1)
        }
    }

    /**
     * Returns the object's JSON text, or an empty string if serializing throws.
     */
    private fun toJson(obj: JSONObject): String {
        return try {
            obj.toString().also {
                debugIxmeRioLog("toJson >> $it")
            }
        } catch (e: Exception) {
            errorIxmeRioLog(e)
            ""
        }
    }

    private var videoNumerator: Int? = null
    private var videoDenominator: Int? = null

    /**
     * Parses "W:H" text, so "16:9" gives numerator 16 and denominator 9. Text without exactly two
     * parts, or with a part that is not an integer, returns before either field is assigned, so
     * the previous ratio stays.
     */
    private fun setVideoAspectRatio(ratio: String?) {
        ratio ?: return
        val list = ratio.split(":")
        if (list.size == 2) {
            val numerator = list[0].toIntOrNull() ?: return
            videoDenominator = list[1].toIntOrNull() ?: return
            videoNumerator = numerator
            debugIxmeRioLog("videoNumerator=$videoNumerator, videoDenominator=$videoDenominator")
        }
    }

    /**
     * Reports the CREATED lifecycle state together with the current picture-in-picture flag.
     */
    fun onCreate() {
        val playerState = IxmeRioPlayerLifecycle.CREATED
        log("onCreate()", "isPipMode=$isPipMode, playerState=$playerState")
        IxmeRioBasePlayer.changedPlayerStatus(isPictureInPictureMode = isPipMode, playerState)
    }

    /**
     * Clears the campaign-join flag and reports DESTROYED before releasing the player and sounds.
     * The facade status is reset to None last.
     */
    fun destroy() {
        val playerState = IxmeRioPlayerLifecycle.DESTROYED
        log("destroy()", "isPipMode=$isPipMode, playerState=$playerState")
        IxmeRioBasePlayer.setSuccessCampaignJoin(false)
        IxmeRioBasePlayer.changedPlayerStatus(isPictureInPictureMode = isPipMode, playerState)
        listener.releaseVideo()
        ixmeRioSound.release()
        IxmeRioBasePlayer.setStatus(IxmeRioPlayerMode.None)
    }

    /**
     * Sends the page any network type already known, so it does not wait for the next network
     * change. It then marks the video ready and syncs the mute state.
     */
    override fun videoInitialized() {
        IxmeRioBasePlayer.setSuccessCampaignJoin(false)
        webView.videoInitialized()
        IxmeRioNetworkChecker.networkTypeLiveData.value?.let {
            webView.onChangedNetworkCapability(it)
        }
        isVideoInitialized = true
        webView.setVideoMute(isMuted())
    }

    /**
     * Updates the local flag first, because `changedPlayerStatus` below reads `isPipMode`. CREATED
     * is reported again with the new picture-in-picture flag.
     */
    fun onPIPModeChanged(isInPictureInPictureMode: Boolean) {
        isPipMode = isInPictureInPictureMode
        val currentPlayerStatus = if (isInPictureInPictureMode) IxmeRioPlayerMode.PIP else IxmeRioPlayerMode.Full
        IxmeRioBasePlayer.setStatus(currentPlayerStatus)
        webView.onPIPModeChanged(isInPictureInPictureMode)

        val playerState = IxmeRioPlayerLifecycle.CREATED
        IxmeRioBasePlayer.changedPlayerStatus(isPictureInPictureMode = isPipMode, playerState)
        log("onPIPModeChanged($isInPictureInPictureMode)", "isPipMode=$isPipMode, playerState=$playerState")
    }

    /**
     * Any exception from the service call, network errors included, is logged and posts true to
     * the failure live data.
     */
    fun getCampaignMetaData(accessKey: String, campaignKey: String) {
        viewModelScope.launch {
            try {
                _campaignMetaDataSuccessLiveData.value = playerService.live(accessKey, campaignKey)
            } catch (e: Exception) {
                _campaignMetaDataFailedLiveData.value = true
                errorIxmeRioLog(e)
            }
        }
    }

    /**
     * Wraps one event into a trace request. Campaign id and edge type come from `campaignConfig`
     * as `setConfiguration` last filled it, and the activity type comes from
     * `onChangedActivityType`.
     */
    fun sendEventTrace(
        eventName: String?,
        eventCategory: IxmeRioEvent.EventCategory?,
        eventType: IxmeRioEvent.EventType?,
        ixmerioSessionId: String?,
        values: List<Any>? = null
    ) {
        IxmeRioEvent.sendPlayerEventTrace(
            IxmeRioPlayerEventTraceRequest(
                listOf(
                    IxmeRioPlayerCampaignEventTraceInfo(
                        eventCategory = eventCategory?.name,
                        eventName = eventName,
                        eventType = eventType?.name,
                        values = values
                    )
                ),
                campaignConfig.campaignId,
                ixmerioSessionId,
                campaignConfig.activityType,
                campaignConfig.liveStreamEdgeType
            )
        )
    }

    /**
     * True if any of the three source URLs is non-null and non-empty.
     */
    fun isLiveStreamUrlNotEmpty(): Boolean {
        return !_liveStreamUrl.isNullOrEmpty() || !_rtcDiscoveryUrl.isNullOrEmpty() || !_rtcSignalingUrl.isNullOrEmpty()
    }

    fun sendVideoMetadataUpdated(json: String) {
        webView.onVideoMetadataUpdated(json)
    }

    fun sendRTCMetadataUpdated(json: String) {
        webView.onRTCMetadataUpdated(json)
    }

    override fun onChatClicked() {
        listener.showChatInputView()
    }

    /**
     * When the shared data has a null or empty URL, the share scheme URL from the facade is used
     * instead.
     */
    override fun onClickShareButton(data: IxmeRioPlayerShareData) {
        listener.showShareSheet(if (data.url.isNullOrEmpty()) data.copy(url = IxmeRioBasePlayer.getShareSchemeUrl()) else data)
    }

    /**
     * The second argument is true only while no stream source is set.
     */
    override fun posterImageDownload(url: String?) {
        listener.showPosterImage(url, !isLiveStreamUrlNotEmpty())
    }

    /**
     * The safe call leaves `configMetaData` null if no configuration was parsed yet.
     */
    fun copyEgressProtocols(egressProtocols: List<String>) {
        configMetaData = configMetaData?.copy(egressProtocols = egressProtocols)
    }

    /**
     * A null protocol list counts as empty. An equal list returns early so the current stream is
     * not interrupted.
     */
    override fun setEgressProtocolsUrl(data: IxmeRioPlayerEgressProtocolsUrl?) {
        data ?: return
        val currentEgressProtocols = configMetaData?.egressProtocols ?: listOf()
        val newEgressProtocols = data.egressProtocols ?: listOf()
        if (currentEgressProtocols == newEgressProtocols) {
            return
        }
        // The config must be updated before the URL setters below, because they accept or reject
        // URLs by `isWebRTC()`. With a null config `isWebRTC` is taken as false and the HLS URL is
        // used.
        configMetaData = configMetaData?.copy(egressProtocols = data.egressProtocols)
        listener.releaseVideo()
        listener.showPlayerView()
        listener.togglePlayerType(configMetaData?.isWebRTC() ?: false)
        if (configMetaData?.isWebRTC() == true) {
            setRtcDiscoveryUrl(data.rtcDiscoveryUrl)
        } else {
            setLiveStreamUrl(data.liveStreamUrl)
        }
        onChangedResolution(data.resolution)
    }

    /**
     * An empty URL tears the player down only if an HLS URL was active. Otherwise the call is
     * ignored.
     */
    override fun setLiveStreamUrl(url: String?) {
        if (url.isNullOrEmpty()) {
            if (!_liveStreamUrl.isNullOrEmpty()) {
                _liveStreamUrl = ""
                listener.releaseVideo()
                listener.hidePlayerView()
            }
        } else {
            // A WebRTC config rejects HLS URLs. A null config lets them through.
            if (configMetaData?.isWebRTC() == true) {
                return
            }
            // The same URL while the player is ready or buffering is a no-op, so it does not
            // restart a stream that is already loading or playing.
            if (_liveStreamUrl == url && (playerState == IxmeRioExoPlayer.State.STATE_READY || playerState == IxmeRioExoPlayer.State.STATE_BUFFERING)) {
                return
            }
            _liveStreamUrl = url
            _rtcDiscoveryUrl = null
            _rtcSignalingUrl = null
            // The player is created on first use with the tuning from `setConfiguration`. Caching
            // applies only when replay caching is enabled and the campaign is a replay.
            if (listener.isPlayerInit().not()) {
                listener.initializePlayer(
                    isCacheReplay = _isReplayCached && _isReplayMode == true,
                    handleAudioFocus = _handleAudioFocus,
                    minDurationForQualityIncreaseMs = _minDurationForQualityIncreaseMs,
                    maxDurationForQualityDecreaseMs = _maxDurationForQualityDecreaseMs,
                    minDurationToRetainAfterDiscardMs = _minDurationToRetainAfterDiscardMs,
                    bandwidthFraction = _bandwidthFraction,
                    bufferedFractionToLiveEdgeForQualityIncrease = _bufferedFractionToLiveEdgeForQualityIncrease,
                    minBufferMs = _minBufferMs,
                    maxBufferMs = _maxBufferMs,
                    bufferForPlaybackMs = _bufferForPlaybackMs,
                    bufferForPlaybackAfterRebufferMs = _bufferForPlaybackAfterRebufferMs
                )
            }
            playWithPrepare()
        }
    }

    /**
     * Unlike the HLS setter, this one accepts URLs while the config is null and only rejects them
     * when `isWebRTC()` is false. It does not initialize the player before preparing.
     */
    override fun setRtcDiscoveryUrl(url: String?) {
        if (url.isNullOrEmpty()) {
            if (!_rtcDiscoveryUrl.isNullOrEmpty()) {
                _rtcDiscoveryUrl = ""
                listener.releaseVideo()
                listener.hidePlayerView()
            }
        } else {
            if (configMetaData?.isWebRTC() == false) {
                return
            }
            // The same URL while video is already playing is a no-op.
            if ((isPlaying()) && (_rtcDiscoveryUrl == url)) {
                return
            }
            _liveStreamUrl = null
            _rtcDiscoveryUrl = url
            _rtcSignalingUrl = null
            playWithPrepare()
        }
    }

    override fun setRtcSignalingUrl(url: String?) {
        if (url.isNullOrEmpty()) {
            if (!_rtcSignalingUrl.isNullOrEmpty()) {
                _rtcSignalingUrl = ""
                listener.releaseVideo()
                listener.hidePlayerView()
            }
        } else {
            if (configMetaData?.isWebRTC() == false) {
                return
            }
            if ((isPlaying()) && (_rtcSignalingUrl == url)) {
                return
            }
            // A cleared URL is an empty string, not null, so it also triggers this release and
            // hide.
            if (_liveStreamUrl != null || _rtcDiscoveryUrl != null) {
                listener.releaseVideo()
                listener.hidePlayerView()
            }
            _liveStreamUrl = null
            _rtcDiscoveryUrl = null
            _rtcSignalingUrl = url
            playWithPrepare()
        }
    }

    override fun onPIPClicked() {
        listener.enterPIP(true)
    }

    /**
     * False until both parts of the ratio have been parsed. For example, 16:9 is landscape, while
     * 9:16 and 1:1 are not.
     */
    fun isLandscapeVideo(): Boolean {
        return if ((videoNumerator == null) || (videoDenominator == null)) return false
        else videoNumerator!! > videoDenominator!!
    }

    @Suppress("SimplifyBooleanWithConstants", "KotlinConstantConditions")
    override fun setConfiguration(payload: String) {
        // Set before parsing, so callers see the configuration as received even if the payload
        // turns out to be invalid.
        _isInitConfiguration = true
        // A new campaign always starts from position 0.
        currentPlaySec = 0f
        try {
            listener.resetInternalProperty()
            // Invalid JSON throws here. The catch at the end then skips everything below,
            // including `initializeWeb`.
            val jsonObject = JSONObject(payload)

            //region - gson
            val campaignInternal = try {
                // A Gson failure gives null instead of throwing. All values read from it are then
                // null: replay mode unknown, portrait layout, and no stream-type config.
                GsonBuilder()
                    .serializeNulls()
                    .create()
                    .fromJson<IxmeRioPlayerCampaignInternal>(
                        jsonObject.toString(),
                        object : TypeToken<IxmeRioPlayerCampaignInternal>() {}.type
                    )
            } catch (e: Exception) {
                null
            }
            val chatInputPlaceholderText = campaignInternal?.chatInputPlaceholderText
            val chatInputSendText = campaignInternal?.chatInputSendText
            val chatInputMaxLength = campaignInternal?.chatInputMaxLength
            val campaignInfo = campaignInternal?.campaignInfo
            _isReplayMode = campaignInternal?.isReplay
            val videoAspectRatio = campaignInternal?.videoAspectRatio
            // A landscape ratio allows landscape orientation and resets the status bar option. Any
            // other ratio, or an unparseable one, fixes the screen to portrait.
            videoAspectRatio?.let {
                setVideoAspectRatio(it)
                if (isLandscapeVideo()) {
                    listener.setLandscapeMode()
                    listener.resetStatusBarOption()
                    listener.setAspectRatio(it, true)
                } else {
                    listener.setFixedPortrait()
                    listener.setStatusBarOption()
                    listener.setAspectRatio(it, false)
                }
            } ?: run {
                listener.setFixedPortrait()
                listener.setStatusBarOption()
            }
            // The nested config map is turned back into JSON and parsed as the stream-type config.
            // A missing map becomes an empty object.
            val configJsonObject = JSONObject(campaignInternal?.configJson ?: emptyMap<String, Any>())
            val internalConfigMetaData = try {
                GsonBuilder()
                    .serializeNulls()
                    .create()
                    .fromJson<IxmeRioPlayerCampaignConfig>(
                        configJsonObject.toString(),
                        object : TypeToken<IxmeRioPlayerCampaignConfig>() {}.type
                    )
            } catch (e: Exception) {
                null
            }
            // Replaced even with null, so a bad config switches the URL setters to their
            // null-config behavior.
            configMetaData = internalConfigMetaData
            campaignConfig.apply {
                campaignId = configMetaData?.campaignId
                liveStreamEdgeType = configMetaData?.liveStreamEdgeType
            }
            // Case-insensitive prefix match, so an edge type of "llhls-x" turns on the LLHLS
            // buffer keys.
            val isLLHLS = configMetaData?.liveStreamEdgeType?.uppercase(Locale.ROOT)
                ?.startsWith("LLHLS") == true
            // Without `sdkClientSettings`, the tuning values keep whatever they held before. They
            // are not reset to defaults.
            val sdkClientSettings = runCatching { jsonObject.getJSONObject("sdkClientSettings") }.getOrNull()

            // Each key is read on its own. A missing key, or one of the wrong type, falls back to
            // its default. For example, "bandwidthFraction": "x" gives 0.55.
            sdkClientSettings?.let { settings ->
                _isReplayCached =
                    runCatching { settings.getBoolean("isReplayCached") }.getOrNull() ?: false
                _minDurationForQualityIncreaseMs =
                    runCatching { settings.getInt("minDurationForQualityIncreaseMs") }.getOrNull()
                        ?: 2000
                _maxDurationForQualityDecreaseMs =
                    runCatching { settings.getInt("maxDurationForQualityDecreaseMs") }.getOrNull()
                        ?: 25000
                _minDurationToRetainAfterDiscardMs =
                    runCatching { settings.getInt("minDurationToRetainAfterDiscardMs") }.getOrNull()
                        ?: 12000
                _bandwidthFraction =
                    runCatching { settings.getDouble("bandwidthFraction") }.getOrNull()?.toFloat()
                        ?: 0.55f
                _bufferedFractionToLiveEdgeForQualityIncrease =
                    runCatching { settings.getDouble("bufferedFractionToLiveEdgeForQualityIncrease") }
                        .getOrNull()?.toFloat()
                        ?: 0.375f
                // Under LLHLS only the `ForLLHLS` key is read. If only `minBufferMs` is present,
                // the LLHLS stream still gets 2000.
                _minBufferMs = if (isLLHLS) runCatching { settings.getInt("minBufferMsForLLHLS") }.getOrNull()
                    ?: 2000 else runCatching { settings.getInt( "minBufferMs") }.getOrNull()
                    ?: 2000
                _maxBufferMs = if (isLLHLS) runCatching { settings.getInt("maxBufferMsForLLHLS") }.getOrNull()
                    ?: 6000 else runCatching { settings.getInt( "maxBufferMs") }.getOrNull()
                    ?: 6000
                _bufferForPlaybackMs = if (isLLHLS) runCatching { settings.getInt("bufferForPlaybackMsForLLHLS") }.getOrNull()
                    ?: 2000 else runCatching { settings.getInt( "bufferForPlaybackMs") }.getOrNull()
                    ?: 2000
                _bufferForPlaybackAfterRebufferMs =
                    if (isLLHLS) runCatching {settings.getInt("bufferForPlaybackAfterRebufferMsForLLHLS")}.getOrNull()
                        ?: 1000 else runCatching { settings.getInt( "bufferForPlaybackAfterRebufferMs") }.getOrNull()
                        ?: 1000
            }

            // An absent campaign info map is sent as an empty JSON object.
            IxmeRioBasePlayer.getHandler()?.onCampaignInfo(JSONObject(campaignInfo ?: emptyMap<String, Any>()))
            IxmeRioBasePlayer.logInternal(
                "IxmeRioLogType.CALLBACK",
                "onCampaignInfo=$campaignInfo",
            )
            // Chat input, accessibility and safe-area setup are applied before the web UI starts,
            // which is the last step.
            listener.setChatInputViewInfo(chatInputPlaceholderText, chatInputSendText, chatInputMaxLength)
            listener.checkAccessibility()
            listener.sendSafeAreaOnRotationChanged(activity.rotation)
            listener.initializeWeb()
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    /**
     * A result of 0 clears the chat input. Any other result keeps the typed text.
     */
    override fun written(result: Int) {
        if (result == 0) {
            listener.clearChatInput()
        }
    }

    override fun isPlaying(): Boolean {
        return listener.isPlaying()
    }

    override fun isMuted(): Boolean {
        return listener.isMuted()
    }

    override fun play() {
        listener.playVideo()
    }

    /**
     * Marking the pause as requested keeps a replay paused after `onStart`.
     */
    override fun pause() {
        _isReplaySelfPause = true
        listener.pauseVideo()
    }

    /**
     * Clears the requested-pause mark. A ready player just resumes, a buffering one is left alone,
     * and any other state is prepared again.
     */
    override fun playVideoByWeb() {
        _isReplaySelfPause = false
        if (listener.isPlayerInit()) {
            if (playerState == IxmeRioExoPlayer.State.STATE_READY) {
                listener.playVideo()
            } else if (playerState != IxmeRioExoPlayer.State.STATE_BUFFERING) {
                playWithPrepare()
            }
        } else {
            // With no player yet, it is created with the current tuning and then prepared.
            listener.initializePlayer(
                isCacheReplay = _isReplayCached && _isReplayMode == true,
                handleAudioFocus = _handleAudioFocus,
                minDurationForQualityIncreaseMs = _minDurationForQualityIncreaseMs,
                maxDurationForQualityDecreaseMs = _maxDurationForQualityDecreaseMs,
                minDurationToRetainAfterDiscardMs = _minDurationToRetainAfterDiscardMs,
                bandwidthFraction = _bandwidthFraction,
                bufferedFractionToLiveEdgeForQualityIncrease = _bufferedFractionToLiveEdgeForQualityIncrease,
                minBufferMs = _minBufferMs,
                maxBufferMs = _maxBufferMs,
                bufferForPlaybackMs = _bufferForPlaybackMs,
                bufferForPlaybackAfterRebufferMs = _bufferForPlaybackAfterRebufferMs
            )
            playWithPrepare()
        }
    }

    override fun reloadVideo() {
        playWithPrepare()
    }

    /**
     * EVENT_LOG data that parses is passed to the handler's log and event callbacks. Every
     * command, EVENT_LOG included, is then forwarded as is.
     */
    override fun onReceivedCommand(context: Context, command: String, data: JSONObject) {
        when (command) {
            "EVENT_LOG" -> {
                IxmeRioLog.Data.fromJSONObject(data)?.let {
                    IxmeRioBasePlayer.getHandler()?.log(it)
                    IxmeRioBasePlayer.getHandler()?.onEvent(context, it)
                }
            }
        }
        IxmeRioBasePlayer.getHandler()?.onReceivedCommand(context, command, data)
    }

    override fun onSuccessCampaignJoin() {
        IxmeRioBasePlayer.setSuccessCampaignJoin(true)
    }

    /**
     * An empty key is ignored, so the current campaign key stays.
     */
    override fun willRedirectCampaign(ck: String) {
        if (ck.isNotEmpty()) {
            IxmeRioBasePlayer.setCampaignKey(ck)
        }
    }

    override fun onConfigReceived(videoAspectRatio: String) {
        setVideoAspectRatio(videoAspectRatio)
    }

    override fun vibrate(type: String) {
        vibrateTask(type)
    }

    override fun playSound(alias: String, url: String) {
        ixmeRioSound.play(alias, url)
    }

    override fun stopSound(alias: String) {
        ixmeRioSound.stop(alias)
    }

    /**
     * If no app can handle the URI, the error is logged and nothing else happens.
     */
    override fun openDeeplink(scheme: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, scheme)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            errorIxmeRioLog(e)
        }
    }

    override fun setVideoPosition(x: Int, y: Int, width: Int, height: Int, centerCrop: Boolean) {
        listener.setVideoPosition(x, y, width, height, centerCrop)
    }

    @Suppress("RemoveRedundantQualifierName")
    override fun setScreenOrientation(orientation: String) {
        listener.setScreenOrientation(orientation)
    }

    override fun onChangedVideoExpanded(videoExpanded: Boolean) {
        listener.setVideoExpanded(videoExpanded)
    }

    override fun onChangedResolution(resolution: String) {
        listener.onChangedResolution(resolution)
    }

    /**
     * A null URL is ignored. The facade chooses what happens to the player before the URL is
     * opened.
     */
    override fun navigation(url: String?) {
        url ?: return
        when (IxmeRioBasePlayer.getNextActionOnHandleNavigation()) {
            // Enters picture-in-picture if possible and brings the app forward. Navigation waits
            // 500 ms so these screen changes can take effect first.
            IxmeRioPlayerActionType.PIP -> {
                listener.enterPipOrSkip()
                listener.moveToFront()
                viewModelScope.launch {
                    delay(500L)
                    IxmeRioBasePlayer.navigation(context = activity, url)
                }
            }
            IxmeRioPlayerActionType.KEEP -> {
                IxmeRioBasePlayer.navigation(context = activity, url)
            }
            // Closes the player first, then opens the URL after 500 ms.
            IxmeRioPlayerActionType.CLOSE -> {
                IxmeRioBasePlayer.close()
                viewModelScope.launch {
                    delay(500L)
                    IxmeRioBasePlayer.navigation(context = activity, url)
                }
            }
        }
    }

    /**
     * A null id is ignored. The callback receives this view model and the id.
     */
    override fun downloadCoupon(id: String?) {
        id ?: return
        IxmeRioBasePlayer.downloadCoupon(
            activity,
            couponId = id,
            DownloadCouponCallback(this, id)
        )
    }

    override fun close() {
        listener.close()
    }

    /**
     * Swipe-down is enabled until the page turns it off.
     */
    private var _isSwipeDown = true
    override fun setSwipeDown(isEnabled: Boolean) {
        _isSwipeDown = isEnabled
    }

    /**
     * A pause from the page goes through `pause()`, so it also counts as a requested pause.
     */
    override fun setIsPlayingVideo(isPlayingVideo: Boolean) {
        if (isPlayingVideo) {
            playVideoByWeb()
        } else {
            pause()
        }
    }

    /**
     * Converts seconds to milliseconds, so 3.25 becomes 3250. The position is stored even for live
     * streams.
     */
    override fun seekTo(value: Float) {
        currentPlaySec = value
        listener.seekTo((value * 1000).toLong())
    }

    /**
     * If serializing fails, the stack trace is logged and the action is dropped.
     */
    override fun customAction(obj: JSONObject) {
        val json: String
        try {
            json = obj.toString()
        } catch (e: Exception) {
            Log.e(
                "IxmeRio",
                e.stackTraceToString()
            )
            return
        }

        // A parse failure gives null, and then no action is sent.
        @Suppress("SimplifyBooleanWithConstants")
        val data = try {
            GsonBuilder()
                .serializeNulls()
                .create()
                .fromJson<CustomActionData>(
                    json,
                    object : TypeToken<CustomActionData>() {}.type
                )
        } catch (e: Exception) {
            null
        }

        try {
            data?.let {
                // Missing fields become empty strings or an empty payload, so the facade always
                // receives non-null values.
                val id = it.id.orEmpty()
                val type = it.type.orEmpty()
                val payload = it.payload.orEmpty()
                IxmeRioBasePlayer.customAction(
                    context = activity,
                    id = id,
                    type = type,
                    payload = JSONObject(payload),
                    callback = CustomActionCallback(this@IxmeRioBasePlayerViewModel, it)
                )
            }
        } catch (e: Exception) {
            Log.e(
                "IxmeRio",
                e.stackTraceToString()
            )
        }
    }

    /**
     * The status is stored before the handler is notified, so `campaignStatus` is already current
     * inside that callback.
     */
    override fun onCampaignStatusChanged(status: String) {
        campaignStatus = status
        IxmeRioBasePlayer.getHandler()?.onChangeCampaignStatus(activity, status)
    }

    override fun error(error: IxmeRioCommonError) {
        IxmeRioBasePlayer.onError(activity, error)
    }

    /**
     * Empty until the first status change arrives.
     */
    var campaignStatus: String = ""
        private set

    /**
     * "9:16" until `setRatio` changes it.
     */
    val pipAspectRatio: String
        get() = "$_pipNumerator:$_pipDenominator"

    /**
     * Only a replay keeps the position for resuming. The page always receives the time.
     */
    fun videoTimeUpdated(sec: Float) {
        if (_isReplayMode == true) {
            currentPlaySec = sec
        }
        webView.onVideoTimeUpdated(sec)
    }

    /**
     * On READY the page gets the duration in seconds; for example, 90500 ms becomes 90.5.
     */
    fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
        this.playerState = state
        debugIxmeRioLog("onPlaybackStateChanged : playerState=$state")
        if (playerState == IxmeRioExoPlayer.State.STATE_READY) {
            webView.onVideoDurationChanged(listener.duration().toFloat() / 1000)
        }
        if (playerState == IxmeRioExoPlayer.State.STATE_BUFFERING) {
            IxmeRioBasePlayer.logInternal(
                "IxmeRioLogType.APP",
                "플레이어 재생 상태 : loading"
            )
        }
    }

    fun onIsPlayingChanged(isPlaying: Boolean) {
        debugIxmeRioLog("onIsPlayingChanged : playerState=$playerState, isPlaying=$isPlaying")
        IxmeRioBasePlayer.logInternal(
            "IxmeRioLogType.APP",
            "플레이어 재생 상태 : ${if (isPlaying) "play" else "pause"}"
        )
        // The player view is shown only once playback runs while not buffering.
        if (isPlaying && playerState != IxmeRioExoPlayer.State.STATE_BUFFERING) {
            listener.showPlayerView()
        }
        // At the end of a replay, the position rewinds to 0 and the pause is marked as requested,
        // so `onStart` does not play it again.
        if (_isReplayMode == true && !isPlaying && playerState == IxmeRioExoPlayer.State.STATE_ENDED) {
            currentPlaySec = 0f
            listener.pauseVideo()
            _isReplaySelfPause = true
        }
        webView.setIsPlayingVideo(isPlaying)
    }

    /**
     * Only an HLS source is retried. RTC sources are left to their own handling.
     */
    fun onHLSPlayerError() {
        if (_liveStreamUrl.isNullOrEmpty().not()) {
            playWithPrepare()
            IxmeRioBasePlayer.logInternal(
                "IxmeRioLogType.APP",
                "플레이어 재생 상태 : retry"
            )
        }
    }

    /**
     * Only a stop caused by losing audio focus is handled here. Other reasons are just logged.
     */
    fun onPlayWhenReadyChanged(
        context: Context,
        playWhenReady: Boolean,
        reason: IxmeRioExoPlayer.PlayWhenReadyChangeReason
    ) {
        debugIxmeRioLog("onPlayWhenReadyChanged(playWhenReady=$playWhenReady, reason=$reason)")
        if (!playWhenReady && reason == IxmeRioExoPlayer.PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS) {
            lossAudioFocus(context)
        }
    }

    /**
     * The loss event is always sent. An app-supplied focus listener replaces the default handling.
     * Otherwise a playing video pauses, and for a live campaign (replay explicitly false) the
     * reload button is shown.
     */
    fun lossAudioFocus(context: Context) {
        IxmeRioBasePlayer.sendEvent(context, "audio_loss", IxmeRioLog.Feature.ACTION)
        IxmeRioBasePlayer.getOnAudioFocusListener()?.onLoss() ?: run {
            if (listener.isPlaying().not()) return
            listener.pauseVideo()
            if (_isReplayMode == false) {
                webView.reloadBtn(true)
            }
        }
    }

    /**
     * Mirrors `lossAudioFocus`: without an app listener, a stopped video plays again and the
     * reload button is hidden for a live campaign.
     */
    fun gainAudioFocus(context: Context) {
        IxmeRioBasePlayer.sendEvent(context, "audio_gain", IxmeRioLog.Feature.ACTION)
        IxmeRioBasePlayer.getOnAudioFocusListener()?.onGain() ?: run {
            if (listener.isPlaying()) return
            listener.playVideo()
            if (_isReplayMode == false) {
                webView.reloadBtn(false)
            }
        }
    }

    /**
     * Hides the page's chat input and removes the space reserved for the keyboard.
     */
    fun onKeyboardHide() {
        webView.hiddenChatInput()
        webView.setChatListMarginBottom(0)
    }

    /**
     * Tells the page about the back press and whether it should lead to picture-in-picture.
     */
    fun onClickSystemBackButton() {
        sendCommandMessage(
            "ON_CLICK_SYSTEM_BACK_BUTTON",
            mapOf("isEnterPipModeOnBackPressed" to IxmeRioBasePlayer.isEnterPipModeOnBackPressed())
        )
    }

    fun setChatListMarginBottom(height: Int) {
        webView.setChatListMarginBottom(height)
    }

    fun sendChatMessage(message: String) {
        webView.write(message)
    }

    /**
     * A null replay flag counts as false.
     */
    fun isReplayMode(): Boolean = _isReplayMode == true

    /**
     * Also changes `ratio` and `pipAspectRatio`, which read the same fields.
     */
    fun setRatio(numerator: Int, denominator: Int, withEnterPip: Boolean) {
        _pipNumerator = numerator
        _pipDenominator = denominator
        listener.setAspectRatio(_pipNumerator, _pipDenominator, withEnterPip)
    }

    /**
     * Filled by `setConfiguration` and `onChangedActivityType`, and read by `sendEventTrace`.
     */
    var campaignConfig: IxmeRioPlayerCampaignEvent = IxmeRioPlayerCampaignEvent()
    override fun onChangedActivityType(activityType: String) {
        campaignConfig.activityType = activityType
    }

    /**
     * Null until `setConfiguration`. The HLS and RTC setters treat null differently: HLS accepts
     * URLs, and RTC also accepts them.
     */
    private var configMetaData: IxmeRioPlayerCampaignConfig? = null

    /**
     * A replay is prepared only if it is not playing, then paused again if the user had paused it.
     * A live stream is always prepared again.
     */
    fun onStart() {
        if (_isReplayMode != null) {
            if (_isReplayMode == true) {
                if (!listener.isPlaying()) {
                    playWithPrepare()
                }
                if (_isReplaySelfPause) {
                    listener.pauseVideo()
                }
            } else {
                playWithPrepare()
            }
        }
    }

    /**
     * Stops the video whenever the screen stops.
     */
    fun onStop() {
        listener.stopVideo()
    }

    /**
     * Forwards every lifecycle event to the page.
     */
    private val observer: LifecycleEventObserver = LifecycleEventObserver { _, event ->
        webView.sendLifecycleState(event)
    }

    /**
     * Removing first avoids a double registration. Adding makes the lifecycle send the observer
     * the events up to its current state again.
     */
    @Suppress("RemoveRedundantQualifierName")
    fun setLifecycleObserver(owner: LifecycleOwner) {
        owner.lifecycle.removeObserver(observer)
        owner.lifecycle.addObserver(observer)
    }

    @Suppress("KotlinConstantConditions")
    @Keep
    internal data class CustomActionData(
        val id: String?,
        val type: String?,
        val payload: Map<String, Any>?
    )

    /**
     * Sends the margins to the page, with the display rotation under the key "orientation".
     */
    fun setSafeAreaMargin(left: Int, top: Int, right: Int, bottom: Int, rotation: Int) {
        val payload = JSONObject()
        payload.put("left", left)
        payload.put("top", top)
        payload.put("right", right)
        payload.put("bottom", bottom)
        payload.put("orientation", rotation)
        sendCommandMessage(
            "SET_SAFE_AREA_MARGIN",
            mapOf(
                "left" to left,
                "top" to top,
                "right" to right,
                "bottom" to bottom,
                "orientation" to rotation
            )
        )
    }

    /**
     * A null payload is ignored. A payload that is not JSON-object text throws, is logged, and
     * nothing is sent.
     */
    fun sendCommandMessage(command: String?, payload: String?) {
        payload ?: return
        try {
            webView.sendCommandMessage(JSONObject().apply {
                put("command", command)
                put("payload", JSONObject(payload))
            }.toString())
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    /**
     * Unlike the string overload, this one hands the page bridge the JSON object itself, not its
     * text.
     */
    fun sendCommandMessage(command: String?, payload: Map<String, Any?>) {
        try {
            webView.sendCommandMessage(JSONObject().apply {
                put("command", command)
                put("payload", JSONObject(payload))
            })
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    /**
     * Invalid JSON is logged and the handler is not called.
     */
    override fun setUserName(payload: String) {
        try {
            IxmeRioBasePlayer.getHandler()?.onSetUserName(JSONObject(payload))
            IxmeRioBasePlayer.logInternal(
                "IxmeRioLogType.CALLBACK",
                "onSetUserName >> $payload"
            )
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    fun onVideoError(payload: Map<String, Any?>) {
        webView.onVideoError(JSONObject(payload))
    }

    /**
     * Log lines from the page go to the SDK debug log.
     */
    override fun getWebLogCallback(): (String) -> Unit = { message -> debugIxmeRioLog(message) }

    /**
     * Unmuting also asks the listener for audio.
     */
    override fun setVideoMute(isMuted: Boolean) {
        listener.mute(isMuted)
        if (isMuted.not()) {
            listener.gainAudio()
        }
    }

    override fun setPlaybackSpeed(rate: Float) {
        listener.setPlaybackSpeed(rate)
    }
}
