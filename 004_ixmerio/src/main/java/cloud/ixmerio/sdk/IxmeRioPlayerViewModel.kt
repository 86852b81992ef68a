/*
 * Connects the player web view to the native video player. Web calls arrive through the
 * IxmeRioAppInterfaceListener overrides and become listener calls such as initializePlayer,
 * prepareVideo, playVideo and close. Player callbacks, phone-call and headset events, audio-focus
 * changes and activity lifecycle steps go back to webView, IxmeRio or IxmeRio.handler.
 * setConfiguration fills _isReplayMode, the aspect ratio, campaignConfig and the buffer and
 * quality settings that setLiveStreamUrl and playVideoByWeb later pass to initializePlayer; until
 * it runs those settings keep their defaults and _isReplayMode stays null. Shared state such as
 * playerState, _liveStreamUrl, currentPlaySec and isReplaySelfPause decides whether playback
 * resumes, seeks or stays paused.
 */
package cloud.ixmerio.sdk

import android.bluetooth.BluetoothProfile
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.annotation.Keep
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import cloud.ixmerio.sdk.IxmeRio.ActionType
import cloud.ixmerio.sdk.IxmeRio.PlayerLifecycle
import cloud.ixmerio.sdk.IxmeRio.Status
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.utils.IxmeRioBaseViewModel
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkChecker
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer.State
import cloud.ixmerio.sdk.extension.calculatePreviewDimensions
import cloud.ixmerio.sdk.network.IxmeRioEvent
import cloud.ixmerio.sdk.network.IxmeRioEvent.EventCategory
import cloud.ixmerio.sdk.network.IxmeRioEvent.EventType
import cloud.ixmerio.sdk.network.IxmeRioPlayerService
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerCampaignEventTraceInfo
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerEventTraceRequest
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveResponse
import cloud.ixmerio.sdk.ui.IxmeRioPlayerWebView
import cloud.ixmerio.sdk.utils.IxmeRioSoundManager

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Bridges the player web view's IxmeRioAppInterfaceListener calls to the native player through
 * listener, and forwards player, call and headset events back to the web view.
 */
internal class IxmeRioPlayerViewModel(
    internal val activity: ComponentActivity,
    private val listener: IxmeRioPlayerViewModelListener,
    internal val webView: IxmeRioPlayerWebView,
    private val playerService: IxmeRioPlayerService
) : IxmeRioBaseViewModel(activity.lifecycle), IxmeRioAppInterfaceListener {

    /**
     * Resolved on first use. It stays null when the system service is missing or is not a
     * Vibrator, and vibrateTask then does nothing.
     */
    private val vibratorService: Vibrator? by lazy {
        activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }


    /**
     * Set by handleWebClickBackButton. While this job is active, close() and closeInternal()
     * return without closing.
     */
    private var ignoreCloseJob: Job? = null

    /**
     * A SupervisorJob, so a failed navigation child does not cancel its siblings. destroy()
     * cancels it, and after that nothing launched in navigationScope runs.
     */
    private val navigationScopeJob: CompletableJob = SupervisorJob()
    private val navigationScope = CoroutineScope(Dispatchers.Main + navigationScopeJob)
    /**
     * Holds the latest job from navigateWithDelay. Only one delayed navigation is pending at a
     * time.
     */
    private var pendingNavigationJob: Job? = null

    /**
     * Updated only by onPlaybackStateChanged. It lets setLiveStreamUrl and playVideoByWeb skip a
     * new prepare while the player is ready or buffering.
     */
    private var playerState: State = State.STATE_IDLE
    /**
     * Null and "" both count as no stream in every isNullOrEmpty check. Clearing the URL stores ""
     * rather than null.
     */
    private var _liveStreamUrl: String? = null
    val liveStreamUrl: String? get() = _liveStreamUrl
    private var swipeDownEnabled = true
    /**
     * Null until setConfiguration reads isReplay. Checks against true and against false therefore
     * both skip the null case, for example in callStateOffHook and onStart.
     */
    private var _isReplayMode: Boolean? = null
    val isReplayMode get() = _isReplayMode

    private var isPipMode: Boolean = false
    /**
     * The PIP ratio defaults to 9:16 until setRatio replaces it. getRatio then gives 9 / 16 =
     * 0.5625.
     */
    private var pipNumerator: Int = 9
    private var pipDenominator: Int = 16
    /**
     * The replay position in seconds. playWithPrepare uses it to seek after a restart, and
     * setConfiguration and the replay-ended branch of onIsPlayingChanged reset it to 0.
     */
    private var currentPlaySec: Float = 0f
    /**
     * True after a pause requested by the web side or after a replay ends. onStart then pauses
     * again after preparing, so returning to the app does not resume on its own.
     */
    private var isReplaySelfPause: Boolean = false
    private var _campaignStatus: String = ""
    val campaignStatus get() = _campaignStatus

    /**
     * A URL kept while a system PIP transition runs. onPIPModeChanged or onPipTransitionFailed
     * uses it once and then clears it.
     */
    private var pendingNavigationUrl: String? = null

    private val ixmeRioSound = IxmeRioSoundManager(activity)

    /**
     * Set by callStateIdle and read once by the next onStart, which clears it and may skip
     * resuming.
     */
    private var callStateIdle = false
    var isVideoInitialized = false

    /**
     * The preview data last built by savePreviewOptions. restorePreviewOptions publishes it to
     * IxmeRio.previewOptions.
     */
    private var savedPreviewOption: IxmeRioPreviewData? = null

    private val _campaignMetaDataLiveData = MutableLiveData<IxmeRioPlayerLiveResponse>()
    val campaignMetaDataLiveData: LiveData<IxmeRioPlayerLiveResponse>
        get() = _campaignMetaDataLiveData

    /**
     * Written only by setVideoAspectRatio. Both values stay null until a valid "N:D" ratio
     * arrives.
     */
    internal var videoNumerator: Int? = null
        private set

    internal var videoDenominator: Int? = null
        private set

    /**
     * Player tuning values. The defaults here match the fallbacks that setConfiguration uses when
     * a sdkClientSettings key is missing, and they are passed to initializePlayer in this order.
     */
    private var _isInitConfiguration = false
    fun isInitConfiguration(): Boolean = _isInitConfiguration
    private var _isReplayCached = false
    fun isReplayCached(): Boolean = _isReplayCached
    private var _handleAudioFocus = false
    val handleAudioFocus: Boolean get() = _handleAudioFocus
    private var _minDurationForQualityIncreaseMs = 2000
    val minDurationForQualityIncreaseMs: Int get() = _minDurationForQualityIncreaseMs
    private var _maxDurationForQualityDecreaseMs = 25000
    val maxDurationForQualityDecreaseMs: Int get() = _maxDurationForQualityDecreaseMs
    private var _minDurationToRetainAfterDiscardMs = 12000
    val minDurationToRetainAfterDiscardMs: Int get() = _minDurationToRetainAfterDiscardMs
    private var _bandwidthFraction = 0.55f
    val bandwidthFraction: Float get() = _bandwidthFraction
    private var _bufferedFractionToLiveEdgeForQualityIncrease = 0.375f
    val bufferedFractionToLiveEdgeForQualityIncrease: Float get() = _bufferedFractionToLiveEdgeForQualityIncrease
    private var _minBufferMs = 2000
    val minBufferMs: Int get() = _minBufferMs
    private var _maxBufferMs = 6000
    val maxBufferMs: Int get() = _maxBufferMs
    private var _bufferForPlaybackMs = 2000
    val bufferForPlaybackMs: Int get() = _bufferForPlaybackMs
    private var _bufferForPlaybackAfterRebufferMs = 1000
    val bufferForPlaybackAfterRebufferMs: Int get() = _bufferForPlaybackAfterRebufferMs

    /**
     * Expects "N:D", for example "16:9", which gives numerator 16 and denominator 9. Input that
     * does not split into exactly two parts, or with a non-integer part, leaves both values
     * unchanged.
     */
    private fun setVideoAspectRatio(ratio: String?) {
        // A null ratio leaves the values untouched. So does a string without exactly one colon,
        // such as "16" or "16:9:1".
        ratio?.let {
            it.split(":").let { parts ->
                if (parts.size == 2) {
                    // The numerator is held in a local until the denominator has also parsed. The
                    // early returns then leave both fields unchanged on bad input.
                    val numerator = parts[0].toIntOrNull() ?: return
                    videoDenominator = parts[1].toIntOrNull() ?: return
                    videoNumerator = numerator
                    // With a new ratio known, the saved preview size is recalculated and published
                    // again.
                    restorePreviewOptions()
                }
            }
        }
    }

    /**
     * Filled by setConfiguration (campaignId, liveStreamEdgeType) and onChangedActivityType.
     * sendEventTrace reads these fields for every trace.
     */
    var campaignConfig = IxmeRioPlayerCampaignEvent()
    /**
     * Forwards every lifecycle event of the observed owner to the web view. It is registered
     * through setLifecycleObserver.
     */
    private val observer = LifecycleEventObserver { _, event -> webView.sendLifecycleState(event) }

    fun onCreate() {
        // Reports the CREATED lifecycle along with the current PIP flag.
        log("onCreate()", "isPipMode=$isPipMode, playerState=${PlayerLifecycle.CREATED}")
        IxmeRio.changedPlayerStatus(isPipMode, PlayerLifecycle.CREATED)
    }

    fun destroy() {
        log("destroy()", "isPipMode=$isPipMode, playerState=${PlayerLifecycle.DESTROYED}")
        // Clears the global auth token and campaign-join flag before reporting DESTROYED, so
        // global state no longer reflects this session.
        IxmeRio.setAuthToken("")
        IxmeRio.setSuccessCampaignJoin(false)
        IxmeRio.changedPlayerStatus(isPipMode, PlayerLifecycle.DESTROYED)

        // The player is released before sounds and navigation jobs are torn down. The global
        // status then returns to None.
        listener.releasePlayer()

        ixmeRioSound.release()
        pendingNavigationJob?.cancel()
        pendingNavigationJob = null
        // Cancelling the scope job also stops any navigation launched later through
        // navigateWithDelay.
        navigationScopeJob.cancel()
        IxmeRio.status = Status.None
    }

    override fun videoInitialized() {
        // Resets the campaign-join flag on every video start.
        IxmeRio.setSuccessCampaignJoin(false)
        webView.videoInitialized()

        // Pushes the current network type only if the checker already has a value. If it has none,
        // nothing is sent here.
        IxmeRioNetworkChecker.networkTypeLiveData.value?.let {
            webView.onChangedNetworkCapability(it)
        }
        isVideoInitialized = true
        // Syncs the web mute state with the native player's current mute state.
        webView.setVideoMute(isMuted())
    }

    fun onPIPModeChanged(isInPictureInPictureMode: Boolean) {
        isPipMode = isInPictureInPictureMode
        // The global status follows the PIP flag: PIP while in picture-in-picture, Full otherwise.
        IxmeRio.status = if(isInPictureInPictureMode) Status.PIP else Status.Full
        webView.onPIPModeChanged(isInPictureInPictureMode)
        IxmeRio.changedPlayerStatus(isPipMode, PlayerLifecycle.CREATED)
        log("onPIPModeChanged($isInPictureInPictureMode)", "isPipMode=$isPipMode, playerState=${PlayerLifecycle.CREATED}")

        // A URL saved by navigation() in system-PIP mode runs only after the PIP change has been
        // reported, and is cleared so it runs once.
        pendingNavigationUrl?.let { url ->
            handleMoveToFrontAndNavigation(url)
            pendingNavigationUrl = null
        }
    }



    private fun handleMoveToFrontAndNavigation(url: String) {
        // Navigation runs in the moveToFront callback whether or not the task came to the front. A
        // failure is only logged.
        listener.moveToFront { success ->
            if (!success) {
                debugIxmeRioLog("Failed to move task to front")
            }
            IxmeRio.navigation(activity, url)
        }
    }

    fun onPipTransitionFailed() {
        pendingNavigationUrl?.let { url ->
            log("onPipTransitionFailed", "PIP transition failed, executing navigation immediately, url=$url")
            pendingNavigationUrl = null
            handleMoveToFrontAndNavigation(url)
        }
    }


    fun getCampaignMetaData(accessKey: String, campaignKey: String) {
        // Runs in viewModelScope. Any exception from playerService.live is logged and leaves the
        // LiveData at its previous value.
        viewModelScope.launch {
            try {
                val response = playerService.live(accessKey, campaignKey)
                _campaignMetaDataLiveData.value = response
            } catch (e: Exception) {
                errorIxmeRioLog(e)
            }
        }
    }

    fun savePreviewOptions(
        campaignKey: String,
        isMuted: Boolean
    ) {
        // When a global preview already exists it is updated, so the same object stays in
        // IxmeRio.previewOptions. Otherwise a fresh one is created for campaignKey.
        val current = IxmeRio.previewOptions
        // The existing IxmeRio.previewOptions object is modified in place, so its new campaignKey
        // and muted values are visible globally before restorePreviewOptions() runs.
        savedPreviewOption = if (current != null) {
            current.apply {
                this.campaignKey = campaignKey
                this.isMuted = isMuted
            }
        } else {
            IxmeRioPreviewData(campaignKey).apply {
                this.isMuted = isMuted
            }
        }
    }

    fun restorePreviewOptions() {
        // videoNumerator 및 videoDenominator 기반 프리뷰 width / height 설정
        val previewData = savedPreviewOption ?: return
        // Width and height are recalculated only when both ratio parts are positive and a context
        // is available. Otherwise the saved object is published with the size it already had.
        val numerator = videoNumerator
        val denominator = videoDenominator
        val context = IxmeRioCommon.atomicContext.get()
        
        if (numerator != null && denominator != null && numerator > 0 && denominator > 0 && context != null) {
            val (calculatedWidth, calculatedHeight) = calculatePreviewDimensions(numerator, denominator, context)
            previewData.width = calculatedWidth
            previewData.height = calculatedHeight
        }

        IxmeRio.previewOptions = previewData
    }

    fun sendEventTrace(
        eventName: String?,
        eventCategory: EventCategory?,
        eventType: EventType?,
        ixmerioSessionId: String?,
        values: List<Any>? = null,
    ) {
        // Sends one trace entry. The enum arguments are sent by name, or as null, and the campaign
        // fields come from campaignConfig.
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

    override fun getLibraryVersionName(): String = "1.8.4"

    /**
     * Web-side log messages are written to the debug log.
     */
    override fun getWebLogCallback(): (String) -> Unit = { message -> debugIxmeRioLog(message) }


    override fun onChatClicked() {
        listener.showChatInputView()
    }

    /**
     * A null or empty share URL falls back to IxmeRio.shareSchemeUrl.
     */
    override fun onClickShareButton(data: IxmeRioPlayerShareData) {
        val shareData = if (data.url.isNullOrEmpty()) {
            data.copy(url = IxmeRio.shareSchemeUrl)
        } else {
            data
        }
        listener.showShareSheet(shareData)
    }

    override fun posterImageDownload(url: String?) {
        // The second argument is true when no stream URL is set, for example before
        // setLiveStreamUrl or after the URL was cleared.
        listener.showPosterImage(url, _liveStreamUrl.isNullOrEmpty())
    }

    override fun setLiveStreamUrl(url: String?) {
        // An empty URL stops playback only if a stream was set. The URL becomes "", the player is
        // released and the view is hidden; if no stream was set, nothing happens.
        if (url.isNullOrEmpty()) {
            if (!_liveStreamUrl.isNullOrEmpty()) {
                _liveStreamUrl = ""
                listener.releasePlayer()
                listener.hidePlayerView()
            }
            return
        }

        // Repeating the current URL while the player is ready or buffering is ignored, so playback
        // is not restarted.
        if (_liveStreamUrl == url && (playerState == State.STATE_READY || playerState == State.STATE_BUFFERING)) {
            return
        }

        _liveStreamUrl = url

        if (!listener.isPlayerInit()) {
            // Elvis binds tighter than &&, so this is _isReplayCached && (_isReplayMode ?: false).
            // A null replay mode disables caching.
            val isReplayCache = _isReplayCached && _isReplayMode ?: false
            listener.initializePlayer(
                isReplayCache,
                _handleAudioFocus,
                _minDurationForQualityIncreaseMs,
                _maxDurationForQualityDecreaseMs,
                _minDurationToRetainAfterDiscardMs,
                _bandwidthFraction,
                _bufferedFractionToLiveEdgeForQualityIncrease,
                _minBufferMs,
                _maxBufferMs,
                _bufferForPlaybackMs,
                _bufferForPlaybackAfterRebufferMs
            )
        }
        // Runs on every accepted URL, whether the player was just initialized or already existed.
        playWithPrepare()
    }

    override fun onPIPClicked() {
        listener.enterPIP(true)
    }

    private fun playWithPrepare() {
        log("playWithPrepare()")
        // Every caller reaches the player through here, so an empty URL stops the whole play path
        // before prepareVideo.
        if (_liveStreamUrl.isNullOrEmpty()) {
            debugIxmeRioLog("Empty liveStreamUrl. return ~")
            return
        }

        listener.prepareVideo(_liveStreamUrl)

        // After the stream has ended, playback restarts from the beginning.
        if (playerState == State.STATE_ENDED) {
            listener.seekTo(0)
        }

        // The live branch hides the reload button before playing. The replay branch plays and then
        // seeks to the stored position: for example, currentPlaySec 12.5 gives a seek to 12500 ms.
        if (_isReplayMode != true) {
            webView.reloadBtn(false)
            listener.playVideo()
        } else {
            listener.playVideo()
            debugIxmeRioLog("replay video current position : ${currentPlaySec}sec")
            listener.seekTo((currentPlaySec * 1000).toLong())
        }

        // Re-applies the player's own mute state. When unmuted, setVideoMute also asks the
        // listener to gain audio.
        setVideoMute(isMuted = isMuted())
    }

    /**
     * True only when both ratio parts are known and the numerator is larger. For example, "16:9"
     * gives 16 > 9, which is landscape, while "9:16" or a missing ratio gives false.
     */
    fun isLandscapeVideo() = videoNumerator?.let { numerator ->
            videoDenominator?.let { denominator ->
                numerator > denominator
            } ?: false
        } ?: false
    /**
     * Formats the PIP ratio as "N:D", "9:16" by default.
     */
    val pipAspectRatio get() = "$pipNumerator:$pipDenominator"

    override fun setConfiguration(payload: String) {
        // Marks the configuration as received before parsing. currentPlaySec is reset so a replay
        // starts at 0 unless the web seeks.
        _isInitConfiguration = true
        currentPlaySec = 0f

        try {
            // Runs before parsing, so the listener is reset even if the payload turns out to be
            // malformed.
            listener.resetInternalProperty()
            val configurationData = JSONObject(payload)

            // A payload that Gson cannot map gives a null config. Each value read from it is then
            // null, and the no-ratio branch sets portrait mode.
            val config: IxmeRioPlayerCampaignInternal? = try {
                GsonBuilder().serializeNulls().create()
                    .fromJson(configurationData.toString(), object : TypeToken<IxmeRioPlayerCampaignInternal>() {}.type)
            } catch (e: Exception) {
                null
            }
            val chatInputPlaceholderText: String? = config?.chatInputPlaceholderText
            val chatInputSendText: String? = config?.chatInputSendText
            val chatInputMaxLength: Int? = config?.chatInputMaxLength
            val campaignInfo: Map<String, Any>? = config?.campaignInfo
            _isReplayMode = config?.isReplay
            val videoRatio: String? = config?.videoAspectRatio

            // A landscape ratio sets landscape mode and resets the status bar. Any other ratio
            // keeps a fixed portrait layout. Both pass the ratio string and the landscape flag to
            // setAspectRatio.
            videoRatio?.let {
                setVideoAspectRatio(it)
                if (isLandscapeVideo()) {
                    listener.setLandscapeMode()
                    listener.resetStatusBarOption()
                    listener.setNavigationBarOption()
                    listener.setAspectRatio(it, true)
                } else {
                    listener.setFixedPortrait()
                    listener.setStatusBarOption()
                    listener.setNavigationBarOption()
                    listener.setAspectRatio(it, false)
                }
            } ?: kotlin.run {
                listener.setFixedPortrait()
                listener.setStatusBarOption()
                listener.setNavigationBarOption()
            }

            // A missing configJson becomes an empty map, so configObject parses to empty fields or
            // null. Both campaign fields then become null.
            val configJson: Map<String, Any> = config?.configJson ?: mapOf()
            val configJsonObject = JSONObject(configJson)
            val configObject: IxmeRioPlayerCampaignConfig? = try {
                GsonBuilder().serializeNulls().create()
                    .fromJson(configJsonObject.toString(), object : TypeToken<IxmeRioPlayerCampaignConfig>() {}.type)
            } catch (e: Exception) {
                null
            }
            campaignConfig.campaignId = configObject?.campaignId
            campaignConfig.liveStreamEdgeType = configObject?.liveStreamEdgeType
            // The edge type matches case-insensitively by prefix. For example, "llhls-low" becomes
            // "LLHLS-LOW" and counts as LLHLS, while null does not.
            val isLlhls = configObject?.liveStreamEdgeType?.uppercase()?.startsWith("LLHLS") == true

            val sdkClientSettings = runCatching {
                configurationData.getJSONObject("sdkClientSettings")
            }.getOrNull()

            // Without a sdkClientSettings object, the values from an earlier configuration or the
            // defaults stay in place.
            if (sdkClientSettings != null) {
                // Each key is read on its own. A missing or mistyped key falls back to its default
                // without affecting the others.
                _isReplayCached = runCatching {
                    sdkClientSettings.getBoolean("isReplayCached")
                }.getOrNull() ?: false
                _minDurationForQualityIncreaseMs = runCatching {
                    sdkClientSettings.getInt("minDurationForQualityIncreaseMs")
                }.getOrNull() ?: 2000
                _maxDurationForQualityDecreaseMs = runCatching {
                    sdkClientSettings.getInt("maxDurationForQualityDecreaseMs")
                }.getOrNull() ?: 25000
                _minDurationToRetainAfterDiscardMs = runCatching {
                    sdkClientSettings.getInt("minDurationToRetainAfterDiscardMs")
                }.getOrNull() ?: 12000
                _bandwidthFraction = (runCatching {
                    sdkClientSettings.getDouble("bandwidthFraction")
                }.getOrNull() ?: 0.55).toFloat()
                _bufferedFractionToLiveEdgeForQualityIncrease = (runCatching {
                    sdkClientSettings.getDouble("bufferedFractionToLiveEdgeForQualityIncrease")
                }.getOrNull() ?: 0.375).toFloat()

                // LLHLS streams read only the ...ForLLHLS keys. For example, with isLlhls true and
                // only "minBufferMs" present, _minBufferMs becomes 2000.
                _minBufferMs = (if (isLlhls) runCatching { sdkClientSettings.getInt("minBufferMsForLLHLS") } else runCatching { sdkClientSettings.getInt("minBufferMs") }).getOrNull() ?: 2000
                _maxBufferMs = (if (isLlhls) runCatching { sdkClientSettings.getInt("maxBufferMsForLLHLS") } else runCatching { sdkClientSettings.getInt("maxBufferMs") }).getOrNull() ?: 6000
                _bufferForPlaybackMs = (if (isLlhls) runCatching { sdkClientSettings.getInt("bufferForPlaybackMsForLLHLS") } else runCatching { sdkClientSettings.getInt("bufferForPlaybackMs") }).getOrNull() ?: 2000
                _bufferForPlaybackAfterRebufferMs = (if (isLlhls) runCatching { sdkClientSettings.getInt("bufferForPlaybackAfterRebufferMsForLLHLS") } else runCatching { sdkClientSettings.getInt("bufferForPlaybackAfterRebufferMs") }).getOrNull() ?: 1000
            }

            // The handler always receives an object, empty when the config had no campaignInfo.
            IxmeRio.handler?.onCampaignInfo(JSONObject(campaignInfo ?: mapOf<String, Any>()))
            IxmeRio.logInternal("IxmeRioLogType.CALLBACK", "onCampaignInfo=$campaignInfo")

            listener.setChatInputViewInfo(
                hint = chatInputPlaceholderText,
                btnText = chatInputSendText,
                maxLength = chatInputMaxLength
            )
            listener.checkAccessibility()
            listener.sendSafeAreaOnRotationChanged()
            // The web layer is initialized last, after orientation, chat input and safe area are
            // set up. An exception earlier in the block skips it; the exception is only logged.
            listener.initializeWeb()
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    private fun log(func: String = "", message: String = "") {
        // Adds a "Presenter::" prefix and appends ">> message" only when the message is not empty.
        debugIxmeRioLog("Presenter::$func ${if (message.isNotEmpty()) ">> $message" else ""}")
    }

    private fun toJson(obj: JSONObject): String {
        // Returns "" when serialization throws, so sendChatMessage then writes an empty string.
        return try {
            obj.toString().apply {
                debugIxmeRioLog("toJson >> $this")
            }
        } catch (e: Exception) {
            errorIxmeRioLog(e)
            ""
        }
    }

    fun headsetOff(context: Context) {
        // With keep-play disabled, unplugging pauses through the audio-loss path. Otherwise the
        // device is muted only if the mute option is set.
        if (!IxmeRio.isKeepPlayVideoOnHeadphoneUnplugged()) {
            lossAudioFocus(context)
        } else if (IxmeRio.isMuteVideoOnHeadphoneUnplugged()) {
            listener.deviceMute()
        }
    }

    fun headsetPlugAction(context: Context, intent: Intent) {
        // A missing "state" extra gives -1, which is not 0, so it is handled like a connection and
        // regains audio focus.
        val headSetState = intent.getIntExtra("state", -1)

        // headSetState - 0: 연결해제, 1: 연결
        if (headSetState != 0) {
            gainAudioFocus(context)
        }
    }

    fun bluetoothHeadsetConnectionStateChanged(context: Context, intent: Intent) {
        // Any Bluetooth state other than STATE_DISCONNECTED regains focus, including connecting
        // and disconnecting, and -1 when the extra is missing.
        val headSetState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)

        if (headSetState != BluetoothProfile.STATE_DISCONNECTED) {
            gainAudioFocus(context)
        }
    }

    fun callStateIdle(context: Context) {
        // The flag is set before the zen_mode check, so the next onStart sees it even when the
        // setting is not 0 or cannot be read.
        callStateIdle = true
        try {
            // The audio action happens only when the global zen_mode setting reads 0. A missing
            // setting is logged and nothing else happens.
            val zenMode = Settings.Global.getInt(activity.contentResolver, "zen_mode")
            if (zenMode == 0) {
                if (!IxmeRio.isAutoResumeVideoOnCallEnded()) {
                    // 플레이어 재생 유지 옵션이 꺼져있는 경우 1초 후 플레이어 정지 처리
                    viewModelScope.launch {
                        delay(1000)
                        lossAudioFocus(context)
                    }
                } else {
                    gainAudioFocus(context)
                }
            }
        } catch (e: Settings.SettingNotFoundException) {
            errorIxmeRioLog(e)
        }
    }

    fun callStateOffHook() {
        // Only live playback pauses when a call goes off-hook. Replay mode, or no configuration
        // yet (null), leaves playback alone.
        if (_isReplayMode == false) {
            listener.pauseVideo()
        }
    }

    fun callStateRinging(context: Context) {
        try {
            val zenMode = Settings.Global.getInt(activity.contentResolver, "zen_mode")
            debugIxmeRioLog("zenMode[$zenMode]")
            if (zenMode == 0) {
                lossAudioFocus(context)
            }
        } catch (e: Settings.SettingNotFoundException) {
            errorIxmeRioLog(e)
        }

    }

    override fun written(result: Int) {
        // A result of 0 clears the chat input. Any other result keeps the text.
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

    override fun pause() {
        // Marks the pause as user-requested so onStart keeps a paused replay paused.
        isReplaySelfPause = true
        listener.pauseVideo()
    }

    override fun playVideoByWeb() {
        // A web play request clears the self-pause mark. Then a ready player just plays, a
        // buffering player is left alone, any other state prepares again, and a missing player is
        // first created with the stored tuning values.
        isReplaySelfPause = false

        if (listener.isPlayerInit()) {
            if (playerState == State.STATE_READY) {
                listener.playVideo()
            } else if (playerState != State.STATE_BUFFERING) {
                playWithPrepare()
            }
        } else {
            val isReplayCache = _isReplayCached && _isReplayMode ?: false
            listener.initializePlayer(
                isReplayCache,
                _handleAudioFocus,
                _minDurationForQualityIncreaseMs,
                _maxDurationForQualityDecreaseMs,
                _minDurationToRetainAfterDiscardMs,
                _bandwidthFraction,
                _bufferedFractionToLiveEdgeForQualityIncrease,
                _minBufferMs,
                _maxBufferMs,
                _bufferForPlaybackMs,
                _bufferForPlaybackAfterRebufferMs
            )
            playWithPrepare()
        }
    }

    override fun reloadVideo() {
        playWithPrepare()
    }

    fun retryVideoPlay() {
        if (_liveStreamUrl.isNullOrEmpty()) {
            return
        }

        playWithPrepare()
        // Logs a retry only when the URL was present and playback was restarted.
        IxmeRio.logInternal("IxmeRioLogType.APP", "플레이어 재생 상태 : retry")
    }

    override fun onReceivedCommand(context: Context, command: String, data: JSONObject) {
        // EVENT_LOG data is logged and passed to onEvent only if it converts to IxmeRioLog.Data.
        // CLICK_BACK_BUTTON starts the close-ignore window.
        if (command == "EVENT_LOG") {
            IxmeRioLog.Data.fromJSONObject(data)?.let {
                IxmeRio.handler?.log(it)
                IxmeRio.handler?.onEvent(context, it)
            }
        } else if (command == "CLICK_BACK_BUTTON") {
            handleWebClickBackButton()
        }

        // Every command, including the two handled above, is also forwarded to the handler.
        IxmeRio.handler?.onReceivedCommand(context, command, data)
    }

    override fun onSuccessCampaignJoin() {
        IxmeRio.setSuccessCampaignJoin(true)
    }

    override fun willRedirectCampaign(ck: String) {
        // An empty campaign key is ignored and the current one is kept.
        if (ck.isNotEmpty()) {
            IxmeRio.setCampaignKey(ck)
        }
    }

    override fun onConfigReceived(videoAspectRatio: String) {
        setVideoAspectRatio(videoAspectRatio)
    }

    override fun vibrate(type: String) {
        vibrateTask(type)
    }

    override fun playSound(
        alias: String,
        url: String
    ) {
        ixmeRioSound.play(alias, url)
    }

    override fun stopSound(alias: String) {
        ixmeRioSound.stop(alias)
    }

    override fun openDeeplink(scheme: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, scheme)
        try {
            // A URI with no app to handle it is logged instead of thrown.
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            errorIxmeRioLog(e)
        }
    }

    override fun setVideoPosition(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        centerCrop: Boolean
    ) {
        listener.setVideoPosition(x, y, width, height, centerCrop)
    }

    override fun setScreenOrientation(orientation: String) {
        listener.setScreenOrientation(orientation)
    }

    override fun onChangedVideoExpanded(videoExpanded: Boolean) {
        listener.setVideoExpanded(videoExpanded)
    }

    private fun closeOrEnterPip() {
        // PIP is entered only when both the back-press option and the listener allow it. Otherwise
        // the player closes directly, without the ignore-close check.
        if (IxmeRio.isEnterPipModeOnBackPressed() && listener.isAllowedPip()) {
            listener.enterPipOrSkip()
        } else {
            listener.close()
        }
    }

    private fun navigateWithDelay(url: String, delayMillis: Long) {
        // A newer request replaces any pending delayed navigation.
        pendingNavigationJob?.cancel()

        // The application context is captured, so the delayed navigation does not depend on the
        // activity that closeInternal closes right after.
        val applicationContext = activity.applicationContext

        val newJob = navigationScope.launch {
            delay(delayMillis)
            IxmeRio.navigation(applicationContext, url)
        }

        // Clears the field only if it still points at this job. A newer job stored later is kept.
        newJob.invokeOnCompletion {
            if (pendingNavigationJob === newJob) {
                pendingNavigationJob = null
            }
        }

        pendingNavigationJob = newJob
    }

    /**
     * Null URLs are ignored. The handling depends on IxmeRio.nextActionOnHandleNavigation.
     */
    override fun navigation(url: String?) {
        if (url == null) return

        // PIP runs one of three paths. If PIP is not allowed it navigates at once. With in-app PIP
        // it navigates after 50 ms and closes. With system PIP it stores the URL until the PIP
        // change or failure callback. KEEP navigates without touching the player. CLOSE ends the
        // session first.
        when (IxmeRio.getNextActionOnHandleNavigation()) {
            // PIP 모드: 시스템 PIP 또는 인앱 PIP 사용
            ActionType.PIP -> {
                if (!listener.isAllowedPip()) {
                    // PIP를 허용하지 않으면 일반 네비게이션으로 처리
                    IxmeRio.navigation(activity, url)
                    return
                }

                if (IxmeRio.isInAppPipMode()) {
                    // 인앱 PIP: 0.05초 후 네비게이션 실행
                    navigateWithDelay(url, 50)
                    closeInternal()
                } else {
                    // 시스템 PIP: PIP 전환 후 네비게이션 실행
                    pendingNavigationUrl = url
                    listener.enterPipOrSkip()
                }
            }

            // KEEP 모드: 플레이어를 유지한 채 네비게이션
            ActionType.KEEP -> {
                IxmeRio.navigation(activity, url)
            }

            // CLOSE 모드: 라이브 세션 완전 종료
            ActionType.CLOSE -> {
                IxmeRio.close()
                IxmeRioGlobalPreviewManager.hide(true)
                val applicationContext = activity.applicationContext
                // Closes the session and hides the global preview before asking IxmeRio to
                // navigate, passing 500 as the delay value.
                IxmeRio.launchAfterCloseNavigation(applicationContext, url, 500)
            }
        }
    }

    override fun downloadCoupon(id: String?) {
        if (id == null) return

        // The callback keeps this view model and the coupon id.
        IxmeRio.downloadCoupon(
            activity,
            id,
            IxmeRioPlayerViewModelDownloadCouponCallback(this, id)
        )
    }

    private fun closeInternal(){
        // Close requests are ignored while the back-button grace job is active
        val ignoreCloseJob =this.ignoreCloseJob
        // Inside the back-button window started by handleWebClickBackButton, the close request is
        // dropped.
        if (ignoreCloseJob != null && ignoreCloseJob.isActive) {
            return
        }
        listener.close()
    }

    override fun close() {
        val ignoreCloseJob =this.ignoreCloseJob
        // Same check as closeInternal: a close from the web inside the back-button window is
        // ignored.
        if (ignoreCloseJob != null && ignoreCloseJob.isActive) {
            return
        }
        listener.close()
    }

    override fun setSwipeDown(isEnabled: Boolean) {
        swipeDownEnabled = isEnabled
    }

    fun isSwipeDown(): Boolean = swipeDownEnabled

    override fun setIsPlayingVideo(isPlayingVideo: Boolean) {
        // Routes through playVideoByWeb and pause, so the self-pause mark is updated just as with
        // direct web calls.
        if (isPlayingVideo) {
            playVideoByWeb()
        } else {
            pause()
        }
    }

    override fun seekTo(value: Float) {
        // Stores seconds and seeks in milliseconds. For example, 3.25 is stored and the player
        // seeks to 3250 ms.
        currentPlaySec = value
        listener.seekTo((value * 1000).toLong())
    }

    /**
     * If the JSON cannot be converted to CustomActionData, nothing is sent. A missing id or type
     * becomes "" and a missing payload becomes an empty object; the handler's result goes back to
     * the web view under the same id.
     */
    override fun customAction(obj: JSONObject) {
        val json = try {
            obj.toString()
        } catch (e: Exception) {
            Log.e("IxmeRio", e.stackTraceToString())
            return
        }

        val data: CustomActionData? = try {
            GsonBuilder().serializeNulls().create()
                .fromJson(json, object : TypeToken<CustomActionData>() {}.type)
        } catch (e: Exception) {
            null
        }

        try {
            // The callback keeps this view model and the parsed data, including the id used for
            // the reply.
            data?.let {
                IxmeRio.customAction(
                    activity,
                    it.id ?: "",
                    it.type ?: "",
                    JSONObject(it.payload ?: mapOf<String, Any>()),
                    IxmeRioPlayerViewModelCustomActionCallback(this, it)
                )
            }
        } catch (e: Exception) {
            Log.e("IxmeRio", e.stackTraceToString())
        }
    }

    override fun onCampaignStatusChanged(status: String) {
        // The latest status is stored before the handler is notified.
        _campaignStatus = status
        IxmeRio.handler?.onChangeCampaignStatus(activity, status)
    }

    override fun error(error: IxmeRioCommonError) {
        IxmeRio.onError(activity, error)
    }

    fun videoTimeUpdated(sec: Float) {
        // Only replay mode records the position. Live streams still send every time update to the
        // web view.
        if (_isReplayMode == true) {
            currentPlaySec = sec
        }
        webView.onVideoTimeUpdated(sec)
    }

    fun onPlaybackStateChanged(state: State) {
        playerState = state
        debugIxmeRioLog("onPlaybackStateChanged : playerState=${playerState}")

        if (playerState == State.STATE_READY) {
            // Duration is converted from milliseconds to seconds for the web view. For example,
            // 90500 becomes 90.5.
            val duration = listener.duration()
            webView.onVideoDurationChanged(duration.toFloat() / 1000)
        }

        if (playerState == State.STATE_BUFFERING) {
            IxmeRio.logInternal("IxmeRioLogType.APP", "플레이어 재생 상태 : loading")
        }
    }

    fun onIsPlayingChanged(isPlaying: Boolean) {
        debugIxmeRioLog("onIsPlayingChanged : playerState=${playerState}, isPlaying=$isPlaying")
        IxmeRio.logInternal(
            "IxmeRioLogType.APP",
            "플레이어 재생 상태 : ${if (isPlaying) "play" else "pause"}"
        )

        // The player view is shown only when playback is running outside buffering.
        if (isPlaying && playerState != State.STATE_BUFFERING) {
            listener.showPlayerView()
        }

        // When a replay reaches its end, the position resets to 0 and the pause is marked as
        // self-requested. A later onStart then prepares from the start but leaves it paused.
        if (_isReplayMode == true && isPlaying == false && playerState == State.STATE_ENDED) {
            currentPlaySec = 0f
            listener.pauseVideo()
            isReplaySelfPause = true
        }

        webView.setIsPlayingVideo(isPlaying)
    }

    fun onPlayerError() {
        if (_liveStreamUrl.isNullOrEmpty()) {
            return
        }

        // Errors restart playback only when a stream URL is set. retryVideoPlay checks the same
        // condition again.
        retryVideoPlay()
    }

    fun onPlayWhenReadyChanged(
        context: Context,
        playWhenReady: Boolean,
        reason: IxmeRioExoPlayer.PlayWhenReadyChangeReason
    ) {
        debugIxmeRioLog("onPlayWhenReadyChanged(playWhenReady=$playWhenReady, reason=$reason)")
        // Only a play-when-ready drop caused by audio focus loss goes through lossAudioFocus.
        // Other reasons are just logged.
        if (playWhenReady == false && reason == IxmeRioExoPlayer.PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS) {
            lossAudioFocus(context)
        }
    }

    fun lossAudioFocus(context: Context) {
        IxmeRio.sendEvent(
            context = context,
            name = "audio_loss",
            feature = IxmeRioLog.Feature.ACTION
        )

        // The fallback block runs when the call chain yields null, which includes having no
        // onAudioFocusListener. It pauses only a playing player, and shows the reload button only
        // when replay mode is exactly false.
        IxmeRio.onAudioFocusListener?.onLoss()
            ?: kotlin.run {
                if (!listener.isPlaying()) {
                    return@run
                }

                listener.pauseVideo()
                if (_isReplayMode == false) {
                    webView.reloadBtn(true)
                }
            }
    }

    fun gainAudioFocus(context: Context) {
        IxmeRio.sendEvent(
            context = context,
            name = "audio_gain",
            feature = IxmeRioLog.Feature.ACTION
        )

        // Mirror of lossAudioFocus. Without an external result it resumes a stopped player, and in
        // live mode it hides the reload button.
        IxmeRio.onAudioFocusListener?.onGain()
            ?: kotlin.run {
                if (listener.isPlaying()) {
                    return@run
                }

                listener.playVideo()
                if (_isReplayMode == false) {
                    webView.reloadBtn(false)
                }
            }
    }

    private fun vibrateTask(type: String) {
        // Unknown types keep amplitude 30. LIGHT, MEDIUM and HEAVY raise it to 70, 110 and 250.
        var amp = 30
        when (type) {
            "LIGHT" -> {
                amp = 70
            }

            "MEDIUM" -> {
                amp = 110
            }

            "HEAVY" -> {
                amp = 250
            }
        }

        // A single 15 ms pulse. On API 26 and later, createWaveform uses the amplitude with repeat
        // index -1, so the pattern plays once. Older devices get only the duration, with no
        // amplitude.
        val timings = longArrayOf(15)
        val api = Build.VERSION.SDK_INT
        if (api >= Build.VERSION_CODES.O) {
            vibratorService?.vibrate(VibrationEffect.createWaveform(timings, intArrayOf(amp), -1))
        } else {
            vibratorService?.vibrate(timings[0])
        }
    }

    fun onKeyboardHide() {
        webView.hiddenChatInput()
        // Hiding the keyboard also resets the chat list bottom margin to 0.
        webView.setChatListMarginBottom(0)
    }

    fun onActivityBackPressed() {
        // The web side receives the back-press option together with the command.
        sendCommandMessage(
            "ON_CLICK_SYSTEM_BACK_BUTTON",
            mapOf(Pair("isEnterPipModeOnBackPressed", IxmeRio.isEnterPipModeOnBackPressed()))
        )
    }

    private fun handleWebClickBackButton() {
        // A new back press restarts the window. The older job is cancelled, and its completion
        // handler does not clear the new one.
        ignoreCloseJob?.cancel()
        ignoreCloseJob = viewModelScope.launch {
            // Close requests are ignored while this job is active.
            delay(CLOSE_IGNORE_DURATION_MS)
        }.apply{
            // This is the launched job itself, so the field is cleared only if it was not replaced
            // meanwhile.
            invokeOnCompletion{
                if (ignoreCloseJob === this) {
                    ignoreCloseJob = null
                }
            }
        }
        // Runs after the window starts, so this close goes through listener.close directly while
        // later close requests inside CLOSE_IGNORE_DURATION_MS are dropped.
        closeOrEnterPip()
    }

    fun setChatListMarginBottom(height: Int) {
        webView.setChatListMarginBottom(height)
    }

    fun sendChatMessage(message: String) {
        val json = JSONObject()
        // The web view receives {"message": message} as a string.
        json.put("message", message)
        webView.write(toJson(json))
    }

    /**
     * Null, meaning no configuration yet, is reported as false.
     */
    fun isReplayMode(): Boolean = _isReplayMode ?: false

    fun setRatio(numerator: Int, denominator: Int, withEnterPip: Boolean) {
        // The stored PIP ratio feeds getRatio and pipAspectRatio. For example, setRatio(16, 9,
        // false) gives getRatio() = 1.777….
        pipNumerator = numerator
        pipDenominator = denominator
        listener.setAspectRatio(numerator, denominator, withEnterPip)
    }

    fun getRatio(): Float {
        // Float division. pipDenominator is never set to 0 in this class, but setRatio accepts any
        // value.
        return pipNumerator.toFloat() / pipDenominator
    }

    fun onStart() {
        // After a call ended with auto-resume disabled, this start is skipped once. The flag is
        // cleared either way.
        if (callStateIdle) {
            callStateIdle = false
            if (IxmeRio.isAutoResumeVideoOnCallEnded() == false) {
                return
            }
        }

        // Nothing resumes before setConfiguration has set a replay mode. A replay that is not
        // playing is prepared and then paused again if it was self-paused; a live stream always
        // prepares again.
        if (_isReplayMode != null) {
            if (_isReplayMode == true) {
                if (listener.isPlaying() == false) {
                    playWithPrepare()
                }

                if (isReplaySelfPause) {
                    listener.pauseVideo()
                }
            } else {
                playWithPrepare()
            }
        }
    }

    fun onStop() {
        listener.stopVideo()
    }

    /**
     * True for both null and "".
     */
    fun isLiveStreamUrlEmpty() = _liveStreamUrl.isNullOrEmpty()

    fun metadataUpdated(json: String) {
        webView.onVideoMetadataUpdated(json)
    }

    override fun setUserName(payload: String) {
        try {
            IxmeRio.handler?.onSetUserName(JSONObject(payload))
            IxmeRio.logInternal("IxmeRioLogType.CALLBACK", "onSetUserName >> $payload")
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    override fun setVideoMute(isMuted: Boolean) {
        // Unmuting also asks the listener to gain audio; muting does not release it.
        listener.mute(isMuted)
        if (!isMuted) {
            listener.gainAudio()
        }
    }

    override fun setPlaybackSpeed(rate: Float) {
        listener.setPlaybackSpeed(rate)
    }

    override fun onChangedActivityType(activityType: String) {
        campaignConfig.activityType = activityType
    }

    fun setLifecycleObserver(owner: LifecycleOwner) {
        // Removing first means repeated calls leave a single registration on the same owner.
        owner.lifecycle.removeObserver(observer)
        owner.lifecycle.addObserver(observer)
    }

    fun onVideoError(payload: Map<String, Any?>) {
        webView.onVideoError(JSONObject(payload))
    }

    fun setSafeAreaMargin(
        safeAreaLeft: Int,
        safeAreaTop: Int,
        safeAreaRight: Int,
        safeAreaBottom: Int,
        orientation: Int
    ) {
        val json = JSONObject()
        json.put("left", safeAreaLeft)
        json.put("top", safeAreaTop)
        json.put("right", safeAreaRight)
        json.put("bottom", safeAreaBottom)
        json.put("orientation", orientation)

        // The safe-area values are sent to the web view as a map payload under
        // SET_SAFE_AREA_MARGIN.
        sendCommandMessage(
            "SET_SAFE_AREA_MARGIN",
            mapOf(
                Pair("left", safeAreaLeft),
                Pair("top", safeAreaTop),
                Pair("right", safeAreaRight),
                Pair("bottom", safeAreaBottom),
                Pair("orientation", orientation)
            )
        )
    }

    fun sendCommandMessage(command: String?, payload: String?) {
        // A null payload sends nothing. A payload that is not a JSON object makes JSONObject
        // throw, which is logged.
        payload ?: return

        try {
            val json = JSONObject()
            json.put("command", command)
            json.put("payload", JSONObject(payload))
            webView.sendCommandMessage(json.toString())
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    /**
     * Map variant: builds the payload object from the map and passes the JSONObject itself to the
     * web view, not a string.
     */
    fun sendCommandMessage(command: String?, payload: Map<String, Any?>) {
        try {
            val json = JSONObject()
            json.put("command", command)
            json.put("payload", JSONObject(payload))
            webView.sendCommandMessage(json)
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    /**
     * Gson maps the JSON keys to these field names by reflection. Any of the three may come back
     * null.
     */
    @Keep
    internal data class CustomActionData(
        val id: String?,
        val type: String?,
        val payload: Map<String, Any>?,
    )

    companion object {
        /**
         * Length in milliseconds of the window after a web back-button click during which close
         * requests are ignored.
         */
        private const val CLOSE_IGNORE_DURATION_MS = 1000L
    }
}
