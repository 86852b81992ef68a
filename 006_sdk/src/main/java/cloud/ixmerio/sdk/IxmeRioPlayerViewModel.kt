/*
 * Drives an in-app live or replay video player that sits under a web overlay, passing commands and
 * state both ways. Calls from the web page arrive through the overridden
 * IxmeRioAppInterfaceListener methods, which update local state and forward work to the listener,
 * the native side that owns the player and window. Player events such as state, playing, time and
 * errors come in through the public on* methods and go back to the page through webView.
 * setConfiguration has to run before playback can resume, because it sets the replay flag, the
 * aspect ratio and the buffer tuning that initializePlayer uses later. Phone calls, headsets and
 * audio focus all end in lossAudioFocus or gainAudioFocus.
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
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.utils.IxmeRioBaseViewModel
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkChecker
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.IxmeRioEvent
import cloud.ixmerio.sdk.network.IxmeRioPlayerService
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerCampaignEventTraceInfo
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerEventTraceRequest
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveResponse
import cloud.ixmerio.sdk.ui.IxmeRioPlayerWebView
import cloud.ixmerio.sdk.utils.IxmeRioSoundManager
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

/**
 * Holds the activity for system services, intents and lifecycle events, and keeps one playback
 * session's state between the page, the player and the global IxmeRio object.
 */
internal class IxmeRioPlayerViewModel(
    private val activity: ComponentActivity,
    private val listener:IxmeRioPlayerViewModelListener,
    private val webView: IxmeRioPlayerWebView,
    private val playerService: IxmeRioPlayerService
):IxmeRioBaseViewModel(activity.lifecycle),IxmeRioAppInterfaceListener{

    /**
     * Reported to the base class as a fixed string, separate from any build metadata.
     */
    override val libraryVersionName: String
        get() = "1.7.1.1"

    /**
     * Sends every log line from the page to IxmeRio.logInternal under the HTML log type.
     */
    override val webLogCallback: (String) -> Unit
        get() = {
            IxmeRio.logInternal("IxmeRioLogType.HTML", it)
        }

    @Keep
    private data class CustomActionData(
        val id:String?,
        val type:String?,
        val payload:Map<String,Any>?
    )

    /**
     * Created lazily on first vibration. It is null when the service is missing or is not a
     * Vibrator, and vibrateTask's safe calls then do nothing.
     */
    private val vibratorService: Vibrator? by lazy {
        activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

    /**
     * Only onPlaybackStateChanged changes this. setLiveStreamUrl, playVideoByWeb and
     * playWithPrepare read it to decide whether to prepare again, skip, or seek back to the start.
     */
    private var playerState: IxmeRioExoPlayer.State = IxmeRioExoPlayer.State.STATE_IDLE

    /**
     * Cleared to an empty string, not null, when the page removes the stream, so every
     * isNullOrEmpty check treats both cases as "no stream".
     */
    private var _liveStreamUrl: String? = null
    val liveStreamUrl:String?
        get() = _liveStreamUrl

    private var swipeDownEnabled = true

    /**
     * Stays null until setConfiguration reads isReplay. While it is null, onStart resumes nothing
     * and the live-only branches (== false) do not run.
     */
    private var _isReplayMode:Boolean? = null
    val isReplayMode:Boolean?
        get() = _isReplayMode

    private var isPipMode = false
    /**
     * Defaults to a 9:16 picture-in-picture ratio until setRatio replaces it.
     */
    private var pipNumerator:Int = 9
    private var pipDenominator:Int = 16

    /**
     * Replay position in seconds. playWithPrepare seeks back to it; the end of a replay and a new
     * configuration reset it to zero.
     */
    private var currentPlaySec = 0F

    /**
     * Set when the user or page pauses, or when a replay reaches its end, so onStart pauses again
     * after preparing instead of playing on its own.
     */
    private var isReplaySelfPause = false

    private var campaignStatus: String = ""
    fun getCampaignStatus() = campaignStatus

    private val ixmeRioSound = IxmeRioSoundManager(activity)

    /**
     * Set when a call ends and read once by onStart to decide whether the next resume is skipped.
     */
    private var callStateIdle = false

    fun onCreate() {
        val lifecycle = IxmeRio.PlayerLifecycle.CREATED
        log("onCreate()","isPipMode=$isPipMode, playerState=$lifecycle")
        // Reports CREATED as a full-screen or picture-in-picture lifecycle, using the PiP flag
        // that onPIPModeChanged set last.
        IxmeRio.changedPlayerStatus(isPipMode, lifecycle)
    }

    /**
     * Clears the session's global auth and join state, reports DESTROYED while isPipMode still
     * holds its last value, then frees the player and the sound manager and resets the global
     * status to None.
     */
    fun destroy(){
        val lifecycle = IxmeRio.PlayerLifecycle.DESTROYED
        log("destroy()","isPipMode=$isPipMode, playerState=$lifecycle")
        IxmeRio.authToken = ""
        IxmeRio.successCampaignJoin = false
        IxmeRio.changedPlayerStatus(isPipMode, lifecycle)
        listener.releasePlayer()
        ixmeRioSound.release()
        IxmeRio.status = IxmeRio.Status.None
    }

    var isVideoInitialized = false
    /**
     * Runs when the page says its video layer is ready. It clears the join flag, pushes the
     * current network type if one is known yet, and brings the page's mute display in line with
     * the player.
     */
    override fun videoInitialized() {
        IxmeRio.successCampaignJoin = false
        webView.videoInitialized()
        IxmeRioNetworkChecker.networkTypeLiveData.value?.let { networkType->
            webView.onChangedNetworkCapability(networkType)
        }
        isVideoInitialized = true
        webView.setVideoMute(isMuted())
    }

    /**
     * Updates the global status and the page, then reports the lifecycle as CREATED again with the
     * new PiP flag, so anything watching changedPlayerStatus sees the mode switch.
     */
    fun onPIPModeChanged(isInPictureInPictureMode: Boolean) {
        isPipMode = isInPictureInPictureMode
        IxmeRio.status = if(isInPictureInPictureMode) IxmeRio.Status.PIP else IxmeRio.Status.Full
        webView.onPIPModeChanged(isInPictureInPictureMode)

        val lifecycle = IxmeRio.PlayerLifecycle.CREATED
        IxmeRio.changedPlayerStatus(isPipMode, lifecycle)

        log("onPIPModeChanged($isInPictureInPictureMode)", "isPipMode=$isPipMode, playerState=$lifecycle")
    }

    private val _campaignMetaDataLiveData = MutableLiveData<IxmeRioPlayerLiveResponse>()
    fun getCampaignMetaDataLiveData() : LiveData<IxmeRioPlayerLiveResponse> = _campaignMetaDataLiveData

    /**
     * Runs the request in the view model's coroutine scope. On success the LiveData gets the
     * response. Any exception is only logged, so observers keep their last value.
     */
    fun getCampaignMetaData(accessKey:String, campaignKey:String) {
        viewModelScope.launch {
            try {
                _campaignMetaDataLiveData.value = playerService.live(accessKey, campaignKey)
            } catch (exception: Exception) {
                errorIxmeRioLog(exception)
            }
        }
    }

    /**
     * Wraps one event in a one-item list and fills the campaign id, activity type and edge type
     * from campaignConfig. setConfiguration and onChangedActivityType set these, so events sent
     * earlier carry whatever values campaignConfig held at that point.
     */
    fun sendEventTrace(eventName:String?, eventCategory:IxmeRioEvent.EventCategory?, eventType:IxmeRioEvent.EventType?, ixmerioSessionId:String?, values:List<Any>? = null){
        val info = IxmeRioPlayerCampaignEventTraceInfo(
            eventCategory = eventCategory?.name,
            eventName = eventName,
            eventType = eventType?.name,
            value = values
        )
        val request = IxmeRioPlayerEventTraceRequest(
            eventTraceInfo = listOf(info),
            campaignId = campaignConfig.campaignId,
            ixmerioSessionId = ixmerioSessionId,
            activityType = campaignConfig.activityType,
            liveStreamEdgeType = campaignConfig.liveStreamEdgeType
        )
        IxmeRioEvent.sendPlayerEventTrace(request)
    }

    override fun onChatClicked() {
        listener.showChatInputView()
    }

    override fun onClickShareButton(data:IxmeRioPlayerShareData) {
        // A share payload without a URL falls back to the global share scheme URL. A URL that is
        // already present is passed through unchanged.
        val newData = if(data.url.isNullOrEmpty()){
            data.copy(url = IxmeRio.shareSchemeUrl)
        }else{
            data
        }

        listener.showShareSheet(newData)
    }

    override fun posterImageDownload(url: String?) {
        // The second argument is true when no stream is set, so the poster can be shown in place
        // of the video.
        listener.showPosterImage(url, _liveStreamUrl.isNullOrEmpty())
    }

    /**
     * Both null and empty clear the stream, but only if one was set. A same URL while READY or
     * BUFFERING is ignored so playback does not restart. Any other URL, or the same URL while idle
     * or ended, is stored and prepared, and the player is created first if needed.
     */
    override fun setLiveStreamUrl(url:String?) {
        if(url.isNullOrEmpty()){
            if(!_liveStreamUrl.isNullOrEmpty()){
                _liveStreamUrl = ""
                listener.releasePlayer()
                listener.hidePlayerView()
            }
        }else{
            val prevPlayState = playerState
            if(_liveStreamUrl == url && (prevPlayState == IxmeRioExoPlayer.State.STATE_READY || prevPlayState == IxmeRioExoPlayer.State.STATE_BUFFERING)){
                return
            }
            _liveStreamUrl = url
            if(!listener.isPlayerInit()){
                // In replay mode the replayMode flag reaches the player only when isReplayCached
                // is also true. For example, isReplay true with isReplayCached false passes false.
                listener.initializePlayer(
                    replayMode = _isReplayCached && _isReplayMode == true,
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

    override fun onPIPClicked() {
        listener.enterPIP(true)
    }

    /**
     * Landscape means the numerator is strictly larger. "16:9" gives true, while "9:16" and "1:1"
     * give false, and a ratio that has not been parsed yet also gives false.
     */
    fun isLandscapeVideo(): Boolean {
        return videoNumerator?.let { nu->
            videoDenominator?.let { de->
                nu > de
            }
        }?:false
    }

    /**
     * Formats the stored PiP ratio as "numerator:denominator", for example the default "9:16".
     */
    fun getPipAspectRatio(): String {
        return "$pipNumerator:$pipDenominator"
    }

    /**
     * Both are filled only together by setVideoAspectRatio, from a string that parses cleanly.
     */
    private var videoNumerator:Int? = null
    private var videoDenominator:Int? = null

    /**
     * The defaults below are also the fallbacks in setConfiguration. They are handed to
     * listener.initializePlayer only when the player is created, so later changes apply only to a
     * new player.
     */
    private var _isInitConfiguration = false
    val isInitConfiguration get() = _isInitConfiguration
    private var _isReplayCached = false
    val isReplayCached get() = _isReplayCached
    private var _handleAudioFocus = false
    val handleAudioFocus get() = _handleAudioFocus
    private var _minDurationForQualityIncreaseMs = 2000
    val minDurationForQualityIncreaseMs get() = _minDurationForQualityIncreaseMs
    private var _maxDurationForQualityDecreaseMs = 25000
    val maxDurationForQualityDecreaseMs get() = _maxDurationForQualityDecreaseMs
    private var _minDurationToRetainAfterDiscardMs = 12000
    val minDurationToRetainAfterDiscardMs get() = _minDurationToRetainAfterDiscardMs
    private var _bandwidthFraction = 0.55F
    val bandwidthFraction get() = _bandwidthFraction
    private var _bufferedFractionToLiveEdgeForQualityIncrease = 0.375F
    val bufferedFractionToLiveEdgeForQualityIncrease get() = _bufferedFractionToLiveEdgeForQualityIncrease
    private var _minBufferMs = 2000
    val minBufferMs get() = _minBufferMs
    private var _maxBufferMs = 6000
    val maxBufferMs get() = _maxBufferMs
    private var _bufferForPlaybackMs = 2000
    val bufferForPlaybackMs get() = _bufferForPlaybackMs
    private var _bufferForPlaybackAfterRebufferMs = 1000
    val bufferForPlaybackAfterRebufferMs get() = _bufferForPlaybackAfterRebufferMs

    /**
     * Shared with sendEventTrace. setConfiguration fills the id and edge type, and
     * onChangedActivityType fills the activity type.
     */
    var campaignConfig: IxmeRioPlayerCampaignEvent = IxmeRioPlayerCampaignEvent()

    /**
     * Marks configuration as received, resets the replay position and the native side, then
     * applies orientation, tuning and chat settings. listener.initializeWeb runs last. If any step
     * throws, the remaining steps, including initializeWeb, are skipped and the exception is only
     * logged.
     */
    override fun setConfiguration(payload: String) {
        _isInitConfiguration = true

        currentPlaySec = 0F
        try {
            listener.resetInternalProperty()


            val jsonConfig = JSONObject(payload)
            val campaignInternal = try{
                // A payload that does not fit the internal campaign model gives null. Every later
                // field then becomes null, and the portrait layout is used.
                GsonBuilder().serializeNulls().create().fromJson<IxmeRioPlayerCampaignInternal>(jsonConfig.toString(),object: TypeToken<IxmeRioPlayerCampaignInternal>(){}.type)
            }catch (e:Exception){
                null
            }

            val chatPlaceholderText = campaignInternal?.chatInputPlaceholderText
            val chatSendText = campaignInternal?.chatInputSendText
            val chatMaxLength = campaignInternal?.chatInputMaxLength
            val campaignInfo = campaignInternal?.campaignInfo

            _isReplayMode = campaignInternal?.isReplay
            // A ratio wider than tall switches to landscape and resets the status and navigation
            // bar options. Anything else, including a missing ratio, locks portrait with the bar
            // options applied.
            campaignInternal?.videoAspectRatio.let{ videoAspectRatio->
                if(videoAspectRatio != null) {
                    setVideoAspectRatio(videoAspectRatio)

                    if(isLandscapeVideo()){
                        listener.setLandscapeMode()
                        listener.resetStatusBarOption()
                        listener.resetNavigationBarOption()
                        listener.setAspectRatio(videoAspectRatio, true)
                    }else{
                        listener.setFixedPortrait()
                        listener.setStatusBarOption()
                        listener.setNavigationBarOption()
                        listener.setAspectRatio(videoAspectRatio, false)
                    }
                }else{
                    listener.setFixedPortrait()
                    listener.setStatusBarOption()
                    listener.setNavigationBarOption()
                }
            }

            // A missing configJson becomes an empty object, so the parse below gives a config with
            // null fields rather than throwing.
            val jsonCampaignConfig = JSONObject(campaignInternal?.configJson?:mapOf<String,Any?>())
            val campaignConfigData = try{
                GsonBuilder().serializeNulls().create().fromJson<IxmeRioPlayerCampaignConfig>(jsonCampaignConfig.toString(),object: TypeToken<IxmeRioPlayerCampaignConfig>(){}.type)
            }catch (e:Exception){
                null
            }
            campaignConfig.campaignId = campaignConfigData?.campaignId
            campaignConfig.liveStreamEdgeType = campaignConfigData?.liveStreamEdgeType

            // Low-latency HLS streams use their own buffer settings
            val isLLHLS = campaignConfigData?.liveStreamEdgeType?.uppercase(Locale.ROOT)?.startsWith("LLHLS") ?: false

            // Without sdkClientSettings, every tuning field keeps the value it already had. With
            // it, each key that is missing or has the wrong type falls back to its default on its
            // own, for example a string in minBufferMs gives 2000.
            runCatching { jsonConfig.getJSONObject("sdkClientSettings") }.getOrNull()?.let { sdkSettings->
                _isReplayCached = runCatching { sdkSettings.getBoolean("isReplayCached") }.getOrNull() ?: false
                _minDurationForQualityIncreaseMs = runCatching { sdkSettings.getInt("minDurationForQualityIncreaseMs") }.getOrNull() ?: 2000
                _maxDurationForQualityDecreaseMs = runCatching { sdkSettings.getInt("maxDurationForQualityDecreaseMs") }.getOrNull() ?: 25000
                _minDurationToRetainAfterDiscardMs = runCatching { sdkSettings.getInt("minDurationToRetainAfterDiscardMs") }.getOrNull() ?: 12000
                _bandwidthFraction = runCatching { sdkSettings.getDouble("bandwidthFraction") }.getOrNull()?.toFloat() ?: 0.55F
                _bufferedFractionToLiveEdgeForQualityIncrease = runCatching { sdkSettings.getDouble("bufferedFractionToLiveEdgeForQualityIncrease") }.getOrNull()?.toFloat() ?: 0.375F

                _minBufferMs = runCatching { sdkSettings.getInt(if(isLLHLS) "minBufferMsForLLHLS" else "minBufferMs") }.getOrNull() ?: 2000
                _maxBufferMs = runCatching { sdkSettings.getInt(if(isLLHLS) "maxBufferMsForLLHLS" else "maxBufferMs") }.getOrNull() ?: 6000
                _bufferForPlaybackMs = runCatching { sdkSettings.getInt(if(isLLHLS) "bufferForPlaybackMsForLLHLS" else "bufferForPlaybackMs") }.getOrNull() ?: 2000
                _bufferForPlaybackAfterRebufferMs = runCatching { sdkSettings.getInt(if(isLLHLS) "bufferForPlaybackAfterRebufferMsForLLHLS" else "bufferForPlaybackAfterRebufferMs") }.getOrNull() ?: 1000
            }

            // The app handler gets the campaign info as a JSON object, and an empty one when no
            // info came with the payload.
            IxmeRio.handler?.onCampaignInfo(JSONObject(campaignInfo?: mapOf<String,Any>()))
            IxmeRio.logInternal("IxmeRioLogType.CALLBACK", "onCampaignInfo=$campaignInfo")

            listener.setChatInputViewInfo(chatPlaceholderText,chatSendText,chatMaxLength)

            listener.checkAccessibility()

            // Safe area margins are sent before the web layer is started, after the orientation
            // above has been chosen.
            listener.sendSafeAreaOnRotationChanged()
            listener.initializeWeb()
        }catch (e:Exception){
            errorIxmeRioLog(e)
        }
    }

    /**
     * Only a result of 0 clears the native chat field. Any other value leaves the typed text in
     * place.
     */
    override fun written(result:Int) {
        if(result == 0){
            listener.clearChatInput()
        }
    }

    /**
     * By default, unplugging pauses through the audio-focus path. When keep-playing is enabled,
     * the device is muted only if mute-on-unplug is also set; otherwise nothing changes.
     */
    fun headsetOff(context: Context) {
        if(!IxmeRio.isKeepPlayVideoOnHeadphoneUnplugged){
            lossAudioFocus(context)
        }else{
            if(IxmeRio.isMuteVideoOnHeadphoneUnplugged){
                listener.deviceMute()
            }
        }
    }

    /**
     * The headset plug "state" extra is 0 when unplugged. Every other value resumes, including -1
     * when the extra is missing.
     */
    fun headsetPlugAction(context: Context, intent:Intent){
        val state = intent.getIntExtra("state", -1)
        if (state != 0) {
            gainAudioFocus(context)
        }
    }

    /**
     * In BluetoothProfile, 0 is the disconnected state. Connecting, connected and disconnecting
     * all lead to gainAudioFocus, and so does -1 when the extra is missing.
     */
    fun bluetoothHeadsetConnectionStateChanged(context: Context, intent: Intent){
        val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
        if (state != 0) {
            gainAudioFocus(context)
        }
    }

    /**
     * The flag set here is read by the next onStart. Actions run only when Do Not Disturb is off
     * (zen_mode 0). Without auto-resume, focus is given up after a one-second delay; with
     * auto-resume, playback resumes at once. A missing setting is only logged.
     */
    fun callStateIdle(context:Context) {
        callStateIdle = true

        try {
            val zenMode = Settings.Global.getInt(
                activity.getContentResolver(),
                "zen_mode"
            )
            if (zenMode == 0) {
                if(!IxmeRio.isAutoResumeVideoOnCallEnded){
                    viewModelScope.launch {
                        delay(1000)
                        lossAudioFocus(context)
                    }
                }else{
                    gainAudioFocus(context)
                }
            }
        } catch (e: Settings.SettingNotFoundException) {
            errorIxmeRioLog(e)
        }

    }

    /**
     * Only a confirmed live session pauses when a call is answered. Replay, and a session whose
     * mode is still unknown, are left as they are.
     */
    fun callStateOffHook() {
        val isLive = _isReplayMode == false
        if (isLive) {
            listener.pauseVideo()
        }
    }
    /**
     * Gives up audio focus when a call rings, unless Do Not Disturb is on. A missing zen_mode
     * setting is logged and nothing else happens.
     */
    fun callStateRinging(context: Context) {
        try {
            val zenMode = Settings.Global.getInt(
                activity.getContentResolver(),
                "zen_mode"
            )

            debugIxmeRioLog("zenMode[${zenMode}]")
            if (zenMode == 0) {
                lossAudioFocus(context)
            }
        } catch (e: Settings.SettingNotFoundException) {
            errorIxmeRioLog(e)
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
     * Records that the pause came from the user, so onStart does not let a replay keep playing
     * after the activity comes back.
     */
    override fun pause() {
        isReplaySelfPause = true
        listener.pauseVideo()
    }

    /**
     * Clears the self-pause flag, then plays at once if READY, does nothing while BUFFERING, or
     * prepares again in any other state. If no player exists yet, one is built from the stored
     * tuning fields and prepared.
     */
    override fun playVideoByWeb() {
        isReplaySelfPause = false
        if (listener.isPlayerInit()) {
            when (playerState) {
                IxmeRioExoPlayer.State.STATE_READY -> {
                    listener.playVideo()
                }

                IxmeRioExoPlayer.State.STATE_BUFFERING -> {
                    return
                }

                else -> {
                    playWithPrepare()
                }
            }
        }else{
            listener.initializePlayer(
                replayMode = _isReplayCached && _isReplayMode == true,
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
     * Does nothing without a stream URL. Otherwise it prepares and plays again through
     * playWithPrepare and writes a retry entry to the app log.
     */
    fun retryVideoPlay() {
        if(!(_liveStreamUrl.isNullOrEmpty())){
            playWithPrepare()
            IxmeRio.logInternal("IxmeRioLogType.APP","플레이어 재생 상태 : retry")
        }
    }

    /**
     * EVENT_LOG payloads that parse into log data are also passed to the handler's log and
     * onEvent. Every command, including EVENT_LOG, is then forwarded to onReceivedCommand.
     */
    override fun onReceivedCommand(
        context: Context,
        command: String,
        data: JSONObject
    ) {
        if (command == "EVENT_LOG") {
            IxmeRioLog.Data.fromJSONObject(data)?.let { logData ->
                IxmeRio.handler?.log(logData)
                IxmeRio.handler?.onEvent(context, logData)
            }
        }
        IxmeRio.handler?.onReceivedCommand(context, command, data)
    }

    override fun onSuccessCampaignJoin() {
        IxmeRio.successCampaignJoin = true
    }

    /**
     * An empty campaign key is ignored, so the current global key stays.
     */
    override fun willRedirectCampaign(ck: String) {
        if(ck.isNotEmpty()){
            IxmeRio.campaignKey = ck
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
     * Opens the URI with an ACTION_VIEW intent. If no app can handle it, the error is logged and
     * nothing else happens.
     */
    override fun openDeeplink(scheme: Uri) {
        val launch = Intent( "android.intent.action.VIEW", scheme)
        try {
            activity.startActivity(launch)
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

    override fun setScreenOrientation(orientation: String){
        listener.setScreenOrientation(orientation)
    }

    override fun onChangedVideoExpanded(videoExpanded: Boolean) {
        listener.setVideoExpanded(videoExpanded)
    }

    /**
     * A null URL is ignored. KEEP navigates at once. CLOSE closes the player first, and PIP enters
     * PiP (or skips it) and brings the app to the front first. Both then wait 500 ms in the view
     * model's scope before navigating from the activity.
     */
    override fun navigation(url: String?){
        url ?: return

        when(IxmeRio.nextActionOnHandleNavigation){
            IxmeRio.ActionType.KEEP->{
                IxmeRio.navigation(activity,url)
            }
            IxmeRio.ActionType.CLOSE->{
                IxmeRio.close()
                viewModelScope.launch {
                    delay(500L)
                    IxmeRio.navigation(activity,url)
                }
            }
            IxmeRio.ActionType.PIP->{
                listener.enterPipOrSkip()
                listener.moveToFront()
                viewModelScope.launch {
                    delay(500L)
                    IxmeRio.navigation(activity,url)
                }
            }
        }
    }

    /**
     * A null id does nothing. The result is sent back to the page under the same coupon id.
     */
    override fun downloadCoupon(id: String?){
        id?.let {
            IxmeRio.downloadCoupon(activity, it) { result ->
                webView.downloadCouponResult(id, result)
            }
        }
    }

    override fun close(){
        listener.close()
    }

    override fun setSwipeDown(isEnabled: Boolean){
        swipeDownEnabled = isEnabled
    }

    fun isSwipeDown() = swipeDownEnabled

    /**
     * The page's play request goes through playVideoByWeb's state checks, and its pause request
     * through pause, which also sets the self-pause flag.
     */
    override fun setIsPlayingVideo(isPlayingVideo: Boolean){
        if(isPlayingVideo){
            playVideoByWeb()
        }else{
            pause()
        }
    }

    /**
     * The page sends seconds and the player takes milliseconds. For example, 12.5 becomes 12500.
     * The value is also kept as the replay resume position.
     */
    override fun seekTo(value: Float){
        currentPlaySec = value
        listener.seekTo((value * 1000L).toLong())
    }

    /**
     * A payload that Gson cannot map ends the call quietly. A null id or type becomes an empty
     * string and a null payload an empty object. The result goes back to the page under the parsed
     * id, which may be null.
     */
    override fun customAction(obj: JSONObject) {
        try {
            val jsonString = obj.toString()
            val customActionData = try{ GsonBuilder().serializeNulls().create().fromJson<CustomActionData>(jsonString,object: TypeToken<CustomActionData>(){}.type)}catch (e:Exception){
                null
            }?:return

            IxmeRio.customAction(activity,
                customActionData.id?:"",
                customActionData.type?:"",
                JSONObject(customActionData.payload ?: mapOf() )
            ) { result ->
                webView.customActionResult(customActionData.id, result)
            }
        }catch (e:Exception){
            Log.e("IxmeRio", e.stackTraceToString())
        }
    }

    /**
     * Stored for getCampaignStatus, then passed to the handler. It stays an empty string until the
     * page first reports a status.
     */
    override fun onCampaignStatusChanged(status: String) {
        campaignStatus = status
        IxmeRio.handler?.onChangeCampaignStatus(activity, status)
    }

    override fun error(error: IxmeRioCommonError){
        IxmeRio.onError(activity, error)
    }

    /**
     * The replay position is stored only in replay mode. Live time updates reach the page but are
     * not used for seeking.
     */
    fun videoTimeUpdated(currentSec: Float) {
        if (_isReplayMode == true) {
            currentPlaySec = currentSec
        }
        webView.onVideoTimeUpdated(currentSec)
    }

    /**
     * The duration is sent in seconds once the player is READY. For example, 90500 ms gives 90.5.
     */
    fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
        playerState = state
        debugIxmeRioLog("onPlaybackStateChanged : playerState=$playerState")

        if (playerState == IxmeRioExoPlayer.State.STATE_READY) {
            val videoDuration = listener.duration().toFloat()/1000
            webView.onVideoDurationChanged(videoDuration)
        }
        if(playerState == IxmeRioExoPlayer.State.STATE_BUFFERING){
            IxmeRio.logInternal("IxmeRioLogType.APP","플레이어 재생 상태 : loading")
        }
    }

    /**
     * The player view appears only when playback really runs and is not buffering. When a replay
     * reaches its end, the position is reset to 0 and the self-pause flag is set, so the next
     * prepare starts from the beginning and onStart leaves it paused.
     */
    fun onIsPlayingChanged(isPlaying: Boolean) {
        debugIxmeRioLog("onIsPlayingChanged : playerState=$playerState, isPlaying=$isPlaying")
        val state = if(isPlaying) "play" else "pause"
        IxmeRio.logInternal("IxmeRioLogType.APP","플레이어 재생 상태 : $state")

        if (isPlaying && playerState != IxmeRioExoPlayer.State.STATE_BUFFERING) {
            listener.showPlayerView()
        }

        if (_isReplayMode == true) {
            if (!isPlaying && playerState == IxmeRioExoPlayer.State.STATE_ENDED) {
                currentPlaySec = 0F
                listener.pauseVideo()
                isReplaySelfPause = true
            }
        }

        webView.setIsPlayingVideo(isPlaying)
    }

    /**
     * Player errors trigger a single retry through retryVideoPlay, and only while a stream URL is
     * set.
     */
    fun onPlayerError() {
        if (!_liveStreamUrl.isNullOrEmpty()) {
            retryVideoPlay()
        }
    }

    /**
     * Only a pause caused by losing audio focus is handled here. Other playWhenReady changes are
     * only logged.
     */
    fun onPlayWhenReadyChanged(context: Context, playWhenReady: Boolean, reason: IxmeRioExoPlayer.PlayWhenReadyChangeReason) {
        debugIxmeRioLog("onPlayWhenReadyChanged(playWhenReady=$playWhenReady, reason=$reason)")
        if (!playWhenReady && reason == IxmeRioExoPlayer.PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS) {
            lossAudioFocus(context)
        }
    }

    /**
     * Always sends an audio_loss event. A registered app listener takes over the whole handling.
     * Otherwise a playing video is paused, and in live mode the page shows its reload button.
     */
    fun lossAudioFocus(context: Context) {
        IxmeRio.sendEvent(context,"audio_loss", IxmeRioLog.Feature.ACTION)
        if(IxmeRio.onAudioFocusListener != null){
            IxmeRio.onAudioFocusListener?.onLoss()
        }else{
            if (!listener.isPlaying()) return
            listener.pauseVideo()
            if (_isReplayMode == false) {
                webView.reloadBtn(true)
            }
        }
    }

    /**
     * Mirrors lossAudioFocus: it sends audio_gain, then either defers to the app listener or
     * starts a stopped video and hides the live reload button.
     */
    fun gainAudioFocus(context: Context) {
        IxmeRio.sendEvent(context, "audio_gain", IxmeRioLog.Feature.ACTION)
        if(IxmeRio.onAudioFocusListener != null){
            IxmeRio.onAudioFocusListener?.onGain()
        }else{
            if (listener.isPlaying()) return
            listener.playVideo()
            if (_isReplayMode == false) {
                webView.reloadBtn(false)
            }
        }
    }

    /**
     * Closes the page's chat input and drops the chat list margin to 0, since the keyboard no
     * longer takes up space.
     */
    fun onKeyboardHide() {
        webView.hiddenChatInput()
        webView.setChatListMarginBottom(0)
    }

    /**
     * Sends the system back press to the page as a command, together with the global flag that
     * says whether back should enter PiP.
     */
    fun onActivityBackPressed() {
        sendCommandMessage("ON_CLICK_SYSTEM_BACK_BUTTON",mapOf(
            "isEnterPipModeOnBackPressed" to IxmeRio.isEnterPipModeOnBackPressed
        ))
    }

    fun setChatListMarginBottom(marginBottomWithDp:Int) {
        webView.setChatListMarginBottom(marginBottomWithDp)
    }

    /**
     * Wraps the text as {"message": ...} and writes it to the page. If serialization fails, toJson
     * writes an empty string.
     */
    fun sendChatMessage(message:String)  {
        val json = JSONObject().apply { put("message",message) }
        webView.write(toJson(json))
    }

    /**
     * Unlike the nullable property, this treats a mode that is not yet known as live.
     */
    fun isReplayMode(): Boolean {
        return _isReplayMode?:false
    }

    /**
     * Stores the ratio so getPipAspectRatio and getRatio report it, then asks the native side to
     * apply it, entering PiP if isWithEnterPip is set.
     */
    fun setRatio(numerator: Int, denominator: Int, isWithEnterPip:Boolean) {
        pipNumerator = numerator
        pipDenominator = denominator

        listener.setAspectRatio(numerator, denominator, isWithEnterPip)
    }

    /**
     * Float division, so the default 9:16 gives 0.5625. A zero denominator gives Infinity or NaN
     * rather than throwing.
     */
    fun getRatio():Float{
        return pipNumerator.toFloat() / pipDenominator
    }

    /**
     * Right after a call ends without auto-resume, this return skips one resume and clears the
     * flag. After that, a replay is prepared only when it is not playing and is paused again if
     * the user had paused it, while live is always prepared and played. Nothing happens before
     * configuration sets the mode.
     */
    fun onStart() {
        if (callStateIdle) {
            callStateIdle = false
            if(!IxmeRio.isAutoResumeVideoOnCallEnded){
                return
            }
        }

        _isReplayMode?.let { isReplay->
            if (isReplay) {
                if (!listener.isPlaying()){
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

    fun isLiveStreamUrlEmpty(): Boolean {
        return _liveStreamUrl.isNullOrEmpty()
    }

    fun metadataUpdated(metaData: String) {
        webView.onVideoMetadataUpdated(metaData)
    }

    /**
     * The page's payload must be a JSON object. A malformed payload is logged and the handler is
     * not called.
     */
    override fun setUserName(payload: String) {
        try {
            IxmeRio.handler?.onSetUserName(JSONObject(payload))
            IxmeRio.logInternal("IxmeRioLogType.CALLBACK", "onSetUserName >> $payload")
        }catch (e:Exception){
            errorIxmeRioLog(e)
        }
    }

    fun onVideoError(error: Map<String, Any?>) {
        val json = JSONObject(error)
        webView.onVideoError(json)
    }

    /**
     * The page receives the margins together with the rotation, sent under the "orientation" key.
     */
    fun setSafeAreaMargin(left:Int, top:Int, right:Int, bottom:Int, rotation:Int) {
        val json = JSONObject()
        json.put("left",left)
        json.put("top",top)
        json.put("right",right)
        json.put("bottom",bottom)
        json.put("orientation",rotation)
        sendCommandMessage(
            command = "SET_SAFE_AREA_MARGIN", payload = mapOf(
                "left" to left,
                "top" to top,
                "right" to right,
                "bottom" to bottom,
                "orientation" to rotation
            )
        )
    }

    /**
     * A null payload sends nothing. A payload that is not a JSON object throws inside the block,
     * and the exception is logged.
     */
    fun sendCommandMessage(command:String?, payload:String?){
        try {
            payload?.run {
                val json = JSONObject()
                json.put("command",command)
                json.put("payload", JSONObject(this))
                webView.sendCommandMessage(json.toString())
            }

        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    /**
     * The map is turned into the command's payload object and passed to the page as a JSONObject,
     * not as a string.
     */
    fun sendCommandMessage(command:String?, payload:Map<String, Any?>){
        try {
            val json = JSONObject()
            json.put("command",command)
            json.put("payload", JSONObject(payload))
            webView.sendCommandMessage(json)
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    /**
     * Unmuting also asks the native side for audio through gainAudio, so sound can play right
     * after the page unmutes.
     */
    override fun setVideoMute(isMute: Boolean){
        listener.mute(isMute)

        if(!isMute) listener.gainAudio()
    }

    override fun setPlaybackSpeed(rate: Float) {
        listener.setPlaybackSpeed(rate)
    }

    override fun onChangedActivityType(activityType: String){
        campaignConfig.activityType = activityType
    }

    /**
     * Accepts only "a:b" with two integers. "16:9" stores both parts. "16:x", "x:9" and "16:9:1"
     * leave both previous values unchanged, because the numerator is assigned only after the
     * denominator parses.
     */
    private fun setVideoAspectRatio(aspectRatio:String?){
        aspectRatio ?: return

        with(aspectRatio.split(":")){
            if(this.size == 2){
                val numerator = this[0].toIntOrNull() ?: return
                videoDenominator = this[1].toIntOrNull() ?: return
                videoNumerator = numerator

                debugIxmeRioLog("videoNumerator=$videoNumerator, videoDenominator=$videoDenominator")
            }
        }
    }

    /**
     * Needs a stream URL. If the previous run ended, it seeks to 0 before playing. Live hides the
     * reload button and plays. Replay plays, then seeks to the stored seconds converted to
     * milliseconds. The mute state is then applied again, which also requests audio when unmuted.
     */
    private fun playWithPrepare() {
        log("playWithPrepare()")

        if (_liveStreamUrl.isNullOrEmpty()) {
            debugIxmeRioLog("Empty liveStreamUrl. return ~")
            return
        }
        listener.prepareVideo(_liveStreamUrl)

        if (playerState == IxmeRioExoPlayer.State.STATE_ENDED) {
            listener.seekTo(0)
        }

        val isReplay = _isReplayMode == true
        if (!isReplay) {
            webView.reloadBtn(false)
            listener.playVideo()
        } else {
            listener.playVideo()
            debugIxmeRioLog("replay video current position : ${currentPlaySec}sec")
            listener.seekTo((currentPlaySec * 1000L).toLong())
        }

        setVideoMute(isMuted())
    }

    /**
     * Each type gives one 15 ms pulse. On API 26 and up the amplitude comes from the type, for
     * example "MEDIUM" gives 110 and unknown types give 30. Older devices get the pattern [0, 15]
     * without amplitude, and -1 means no repeat.
     */
    private fun vibrateTask(type: String) {
        val amplitude =
            when (type) {
                "HEAVY" -> 250
                "MEDIUM" -> 110
                "LIGHT" -> 70
                else -> 30
            }
        val vibrationTimes = longArrayOf(15)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibratorService?.vibrate(
                VibrationEffect.createWaveform(
                    vibrationTimes,
                    intArrayOf(amplitude),
                    -1
                )
            )
        } else {
            vibratorService?.vibrate(longArrayOf(0) + vibrationTimes, -1)
        }
    }

    /**
     * Returns the serialized text, or an empty string if toString throws.
     */
    private fun toJson(inputJSONObject: JSONObject): String {
        return try {
            val value = inputJSONObject.toString()

            debugIxmeRioLog("toJson >> $value")
            value
        } catch (e: Exception) {
            errorIxmeRioLog(e)
            ""
        }
    }

    /**
     * Adds the message after ">>" only when one is given, so calls without a message print just
     * the prefix and the method name.
     */
    private fun log(func: String, message: String = "") {

        val msg: String = if (message.isNotEmpty()) ">> $message" else ""
        debugIxmeRioLog("Presenter::$func $msg")
    }

    /**
     * Every lifecycle event of the observed owner is forwarded to the page.
     */
    private val observer = LifecycleEventObserver { _, event ->
        webView.sendLifecycleState(event)
    }

    /**
     * Removing before adding keeps repeated calls from registering the same observer twice on one
     * lifecycle.
     */
    fun setLifecycleObserver(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycle.removeObserver(observer)
        lifecycleOwner.lifecycle.addObserver(observer)
    }
}
