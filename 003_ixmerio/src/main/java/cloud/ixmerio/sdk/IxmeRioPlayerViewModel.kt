/*
 * Connects a web page and a native video player: the overridden listener methods receive commands
 * from the page and forward them to `listener` (the player and screen host), `IxmeRio` (app-wide
 * state and callbacks) or system services, while the public player callbacks
 * (`onPlaybackStateChanged`, `onIsPlayingChanged`, `videoTimeUpdated`) push player events back to
 * the page through `webView`. Playback always goes through `playWithPrepare`, which needs
 * `_liveStreamUrl` set by `setLiveStreamUrl`. `playerState`, `_isReplayMode`, `currentPlaySec` and
 * `isReplaySelfPause` are shared by the web commands, player callbacks, audio-focus, call-state
 * and lifecycle handlers. The buffer and quality fields filled by `setConfiguration` only reach
 * the player when `initializePlayer` runs after it, so configuration should arrive before the
 * first URL or play command.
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

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import cloud.ixmerio.logger.IxmeRioLogType
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.utils.IxmeRioBaseViewModel
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkChecker
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.IxmeRioPlayerServiceImpl
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveResponse
import cloud.ixmerio.sdk.ui.IxmeRioPlayerWebView
import cloud.ixmerio.sdk.utils.IxmeRioSoundManager

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * `activity` is used for system services, starting deeplink activities and as the context for
 * `IxmeRio` calls, and its lifecycle is handed to the base class.
 */
class IxmeRioPlayerViewModel(
    private val activity: ComponentActivity,
    private val listener: IxmeRioPlayerViewModelListener,
    internal val webView: IxmeRioPlayerWebView
) : IxmeRioBaseViewModel(activity.lifecycle), IxmeRioAppInterfaceListener {
    /**
     * The safe cast leaves this null when no vibrator service is returned, and every vibrate call
     * then does nothing.
     */
    private val vibratorService by lazy { activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator }
    /**
     * Mirrors the last state reported to `onPlaybackStateChanged`; several methods use it to
     * decide between resuming, re-preparing or ignoring a request.
     */
    private var playerState = IxmeRioExoPlayer.State.STATE_IDLE

    /**
     * An empty string means no stream is set, and `playWithPrepare` then returns without touching
     * the player.
     */
    private var _liveStreamUrl: String = ""
    private var swipeDownEnabled = true
    /**
     * Null means the mode is still unknown. `setReplayVideoSize` sets it to true, and
     * `setConfiguration` sets it from "isReplay". Most checks treat null as false, but
     * `gainAudioFocus`, `onStart` and the `== false` checks do nothing for null.
     */
    private var _isReplayMode : Boolean? = null
    private var isPipMode = false
    /**
     * The picture-in-picture ratio defaults to 9:16 and is replaced by `setReplayVideoSize` or
     * `setRatio`.
     */
    private var pipNumerator = 9
    private var pipDenominator = 16
    /**
     * Replay resume position in seconds. It is updated by `seekTo` and, only in replay mode, by
     * `videoTimeUpdated`. It is reset to 0 when a replay ends and in `setConfiguration`.
     */
    private var currentPlaySec: Float = 0.0f
    /**
     * Set when playback was paused on purpose (`pause`, or a replay reaching its end) so that
     * `onStart` pauses again after re-preparing. `playVideoByWeb` clears it.
     */
    private var isReplaySelfPause = false
    var campaignStatus: String = ""
        private set
    private var ixmeRioSound: IxmeRioSoundManager? = null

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
        // The flag is set before pausing so that a later `onStart` keeps the replay paused.
        isReplaySelfPause = true
        listener.pauseVideo()
    }

    /**
     * A play request from the page clears the self-pause flag first.
     */
    override fun playVideoByWeb() {
        isReplaySelfPause = false
        if (listener.isPlayerInit()) {
            // READY only needs a resume. BUFFERING is left alone because loading is already under
            // way. Any other state (IDLE, ENDED) re-prepares the stream.
            if (playerState == IxmeRioExoPlayer.State.STATE_READY
            ) { listener.playVideo() } else if (playerState != IxmeRioExoPlayer.State.STATE_BUFFERING) { playWithPrepare() }
        } else {
            // `?:` binds tighter than `&&`, so caching is requested only when configured as cached
            // and the mode is replay; a null mode counts as not replay.
            listener.initializePlayer(
                _isReplayCached && _isReplayMode ?: false,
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
            // Preparing right after initialization also starts playback, provided a URL is already
            // set.
            playWithPrepare()
        }
    }

    override fun reloadVideo() {
        playWithPrepare()
    }

    /**
     * Re-prepares the current stream, for example after a player error. With no URL set, neither
     * the retry nor its log happens.
     */
    fun retryVideoPlay() {
        if (_liveStreamUrl.isNotEmpty()) {
            playWithPrepare()
            IxmeRio.logInternal(IxmeRioLogType.APP, "플레이어 재생 상태 : retry")
        }
    }

    /**
     * Prepares and starts `_liveStreamUrl`, and is the single entry point used by play requests,
     * retries, focus gain, `onStart` and URL changes.
     */
    private fun playWithPrepare() {
        log("playWithPrepare()")
        if (_liveStreamUrl.isEmpty()) {
            debugIxmeRioLog("Empty liveStreamUrl. return ~")
            return
        }
        listener.prepareVideo(_liveStreamUrl)
        // After the end of a stream the player is rewound to 0, so a re-prepare starts over
        // instead of staying at the end.
        if (playerState == IxmeRioExoPlayer.State.STATE_ENDED) {
            listener.seekTo(0)
        }
        // Replay resumes from the saved position converted to milliseconds, for example 12.5 s
        // becomes seekTo(12500). Live playback hides the page's reload button and plays without
        // seeking.
        if (_isReplayMode ?: false) {
            listener.playVideo()
            debugIxmeRioLog("replay video current position : ${currentPlaySec}sec")
            listener.seekTo((currentPlaySec * 1000).toLong())
        } else {
            webView.reloadBtn(false)
            listener.playVideo()
        }
    }

    /**
     * EVENT_LOG payloads that parse are also sent to the handler's log. Every command, EVENT_LOG
     * included, is then passed on to `onReceivedCommand`.
     */
    override fun onReceivedCommand(context: Context, command: String, data: JSONObject) {
        if (command == "EVENT_LOG") {
            val logData = IxmeRioLog.Data.fromJSONObject(data)
            if (logData != null) {
                IxmeRio.handler?.log(logData)
            }
        }

        // onReceivedCommand 호출
        IxmeRio.handler?.onReceivedCommand(context, command, data)
    }

    override fun onSuccessCampaignJoin() {
        IxmeRio.successCampaignJoin = true
    }

    /**
     * An empty key is ignored, so the previously stored campaign key stays in place.
     */
    override fun willRedirectCampaign(ck: String) {
        if (ck.isNotEmpty()) {
            IxmeRio.campaignKey = ck
        }
    }

    /**
     * The status is kept for readers of `campaignStatus` and reported to the app handler with the
     * activity as context.
     */
    override fun onCampaignStatusChanged(status: String) {
        campaignStatus = status
        IxmeRio.handler?.onChangeCampaignStatus(activity, status)
    }

    override fun showNativeDebug() {
        listener.showIxmeRioLogViewer()
    }

    /**
     * Only stores the parsed ratio. Unlike `setConfiguration`, it changes no orientation or
     * aspect-ratio settings on `listener`.
     */
    override fun onConfigReceived(videoAspectRatio: String) {
        setVideoAspectRatio(videoAspectRatio)
    }

    override fun vibrate(type: String) {
        vibrateTask(type)
    }

    /**
     * The previous sound manager is released before it is replaced, so only the latest one holds
     * resources. `playSound` and `stopSound` do nothing until this has been called.
     */
    override fun setSounds(context: Context, sounds: JSONArray) {
        ixmeRioSound?.release()
        ixmeRioSound = IxmeRioSoundManager(context, sounds)
    }

    override fun playSound(alias: String, url: String) {
        ixmeRioSound?.play(alias, url)
    }

    override fun stopSound(alias: String) {
        ixmeRioSound?.stop(alias)
    }

    /**
     * When no installed app handles the URI, the exception is logged and nothing else happens.
     */
    override fun openDeeplink(scheme: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, scheme)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            errorIxmeRioLog(e)
        }
    }

    override fun setVideoPosition(x : Int, y : Int, width : Int, height : Int, centerCrop : Boolean) {
        listener.setVideoPosition(x,y,width,height,centerCrop)
    }

    override fun setScreenOrientation(orientation : String) {
        listener.setScreenOrientation(orientation)
    }

    override fun onChangedVideoExpanded(videoExpanded: Boolean) {
        listener.setVideoExpanded(videoExpanded)
    }

    /**
     * A null URL is ignored. The configured action decides what happens to the player before the
     * app is asked to navigate.
     */
    override fun navigation(url: String?) {
        if (url == null) return


        when (IxmeRio.nextActionOnHandleNavigation) {
            // Enters picture-in-picture (or skips it) and moves the task to the front, then
            // navigates 500 ms later on the main thread.
            IxmeRio.ActionType.PIP -> {
                listener.enterPipOrSkip()
                listener.moveToFront()
                Handler(Looper.getMainLooper()).postDelayed({
                    IxmeRio.navigation(activity, url)
                },500)
            }

            IxmeRio.ActionType.KEEP -> {
                IxmeRio.navigation(activity, url)
            }

            // Closes the player, then navigates 500 ms later on the main thread.
            IxmeRio.ActionType.CLOSE -> {
                IxmeRio.close()
                Handler(Looper.getMainLooper()).postDelayed({
                    IxmeRio.navigation(activity, url)
                },500)

            }
        }
    }

    /**
     * A null id is ignored. Both callbacks report back to the page under the same coupon id so the
     * page can match the result to its request.
     */
    override fun downloadCoupon(id: String?) {
        if (id == null) return

        IxmeRio.downloadCoupon(activity, id, object : IxmeRioHandlerCallback() {
            override fun couponResult(
                isDownloadSuccess: Boolean,
                message: String?,
                couponStatus: IxmeRio.CouponPopupStatus,
                alertType: IxmeRio.CouponPopupResultAlertType?
            ) {
                webView.couponDownloadResult(
                    id,
                    isDownloadSuccess,
                    message,
                    couponStatus,
                    alertType
                )
            }

            override fun complete() {
                webView.completeDownloadCoupon(id)
            }
        })
    }

    override fun close() {
        listener.close()
    }

    override fun setSwipeDown(isEnabled: Boolean) {
        swipeDownEnabled = isEnabled
    }

    fun isSwipeDown() = swipeDownEnabled

    /**
     * Receiving a replay video size also switches the view model to replay mode, and the size
     * becomes the picture-in-picture ratio.
     */
    override fun setReplayVideoSize(width: Int, height: Int) {
        pipNumerator = width
        pipDenominator = height
        _isReplayMode = true
    }

    /**
     * Routes through `playVideoByWeb` and `pause`, so the self-pause flag is updated the same way
     * as for direct play and pause commands.
     */
    override fun setIsPlayingVideo(isPlayingVideo: Boolean) {
        if (isPlayingVideo) playVideoByWeb() else pause()
    }

    /**
     * The page sends seconds, the player takes milliseconds: 3.25 becomes 3250. `toLong` drops any
     * fraction of a millisecond.
     */
    override fun seekTo(value: Float) {
        currentPlaySec = value
        listener.seekTo((value * 1000).toLong())
    }

    /**
     * "id", "type" and "payload" are all read with `getString`. A missing key or malformed JSON
     * throws, the exception is logged, and nothing is reported back to the page.
     */
    override fun customAction(json: String) {
        try {
            val data = JSONObject(json)
            val id = data.getString("id")
            val type = data.getString("type")
            val payload = data.getString("payload")
            IxmeRio.customAction(
                activity,
                id,
                type,
                payload,
                object : IxmeRioHandlerCallback() {
                    override fun customActionResult(
                        isSuccess: Boolean,
                        message: String?,
                        couponStatus: IxmeRio.CouponPopupStatus,
                        alertType: IxmeRio.CouponPopupResultAlertType?
                    ) {
                        webView.customActionResult(
                            id,
                            isSuccess,
                            message,
                            couponStatus,
                            alertType
                        )
                    }

                    override fun complete() {
                        webView.completeCustomAction(id)
                    }
                }
            )
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    override fun error(error: String, message: String) {
        IxmeRio.onError(activity, error, message)
    }

    /**
     * Only replay mode keeps the position for later resume, but the page receives every time
     * update.
     */
    fun videoTimeUpdated(sec: Float) {
        if (_isReplayMode ?: false) {
            currentPlaySec = sec
        }
        webView.onVideoTimeUpdated(sec)
    }

    /**
     * On READY the page gets the duration in seconds: 90500 ms becomes 90.5.
     */
    fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
        playerState = state
        debugIxmeRioLog("onPlaybackStateChanged : playerState=${playerState}")

        if (playerState == IxmeRioExoPlayer.State.STATE_READY) {
            webView.onVideoDurationChanged(listener.duration().toFloat() / 1000)
        }

        if (playerState == IxmeRioExoPlayer.State.STATE_BUFFERING) {
            IxmeRio.logInternal(IxmeRioLogType.APP, "플레이어 재생 상태 : loading")
        }
    }

    /**
     * The player view is shown only while playing and not buffering.
     */
    fun onIsPlayingChanged(isPlaying: Boolean) {
        debugIxmeRioLog("onIsPlayingChanged : playerState=${playerState}, isPlaying=${isPlaying}")
        IxmeRio.logInternal(IxmeRioLogType.APP, "플레이어 재생 상태 : ${if (isPlaying) "play" else "pause"}")
        if (isPlaying && playerState != IxmeRioExoPlayer.State.STATE_BUFFERING) {
            listener.showPlayerView()
        }
        // `?:` binds tighter than `&&`. When a replay stops at ENDED, the position is reset and
        // playback is marked as paused on purpose, so `onStart` does not resume it.
        if (_isReplayMode ?: false && !isPlaying && playerState == IxmeRioExoPlayer.State.STATE_ENDED) {
            currentPlaySec = 0f
            listener.pauseVideo()
            isReplaySelfPause = true
        }
        webView.setIsPlayingVideo(isPlaying)
    }

    /**
     * A player error triggers a retry only while a stream URL is set.
     */
    fun onPlayerError() {
        if (_liveStreamUrl.isNotEmpty()) {
            retryVideoPlay()
        }
    }

    /**
     * Only a pause caused by loss of audio focus is acted on. Every other change is just logged.
     */
    fun onPlayWhenReadyChanged(
        playWhenReady: Boolean,
        reason: IxmeRioExoPlayer.PlayWhenReadyChangeReason
    ) {
        debugIxmeRioLog("onPlayWhenReadyChanged(playWhenReady=${playWhenReady}, reason=${reason})")
        if (!playWhenReady && reason == IxmeRioExoPlayer.PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS) {
            lossAudioFocus()
        }
    }

    /**
     * The duration is always 15 ms; the type changes only the second argument, the amplitude:
     * LIGHT 70, MEDIUM 110, HEAVY 250, anything else 30.
     */
    private fun vibrateTask(type: String) {
        val defaultDuration = 30
        when (type) {
            "LIGHT" -> {
                triggerVibration(15, defaultDuration + 40)
            }

            "MEDIUM" -> {
                triggerVibration(15, defaultDuration + 80)
            }

            "HEAVY" -> {
                triggerVibration(15, defaultDuration + 220)
            }

            else -> {
                triggerVibration(15, defaultDuration)
            }
        }
    }


    private fun triggerVibration(duration: Long, amplitude: Int) {
        // From Android O a one-step waveform carries the amplitude, and a repeat index of -1 plays
        // it once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibratorService?.vibrate(
                VibrationEffect.createWaveform(
                    longArrayOf(duration),
                    intArrayOf(amplitude),
                    -1
                )
            )
        } else {
            // Before Android O there is no amplitude control, so every type gives the same 15 ms
            // pulse. The pattern starts with a 0 ms delay, and a repeat index of -1 plays it once.
            vibratorService?.vibrate(longArrayOf(0, duration), -1)
        }
    }

    /**
     * Serializes the object and logs the result. If serialization throws, the caller gets an empty
     * string.
     */
    private fun toJson(obj: JSONObject): String {
        try {
            return obj.toString().apply {
                debugIxmeRioLog("toJson >> $this")
            }
        } catch (e: Exception) {
            errorIxmeRioLog(e)
            return ""
        }
    }

    /**
     * The default handling runs only when `IxmeRio.onAudioFocusListener?.onLoss()` evaluates to
     * null, which includes the case where no listener is set. The default pauses a playing video
     * and, only when the mode is known to be live, shows the page's reload button.
     */
    fun lossAudioFocus() {
        IxmeRio.log("audio_loss", IxmeRioLog.Feature.ACTION)
        IxmeRio.onAudioFocusListener?.onLoss() ?: run {
            if (listener.isPlaying()) {
                listener.pauseVideo()
                if (_isReplayMode == false) {
                    webView.reloadBtn(true)
                }
            }
        }
    }

    /**
     * As with loss, the default runs only when the `onGain()` expression is null. The default
     * resumes only a stopped video. Replay plays from where it is, live re-prepares the stream,
     * and an unknown mode resumes nothing. The reload button is hidden only in live mode.
     */
    fun gainAudioFocus() {
        IxmeRio.log("audio_gain", IxmeRioLog.Feature.ACTION)
        IxmeRio.onAudioFocusListener?.onGain() ?: run {
            if (!listener.isPlaying()) {
                _isReplayMode?.let {
                    if (it) {
                        listener.playVideo()
                    } else {
                        playWithPrepare()
                    }
                }

                if (_isReplayMode == false) {
                    webView.reloadBtn(false)
                }
            }
        }
    }

    private fun log(func: String, message: String = "") {
        debugIxmeRioLog("Presenter::$func ${if (message.isNotEmpty()) ">> $message" else ""}")
    }

    /**
     * Reports CREATED to `IxmeRio` together with the current picture-in-picture flag.
     */
    fun onCreate() {
        val playerState = IxmeRio.PlayerLifecycle.CREATED
        log(
            "onCreate()",
            "isPipMode=$isPipMode, playerState=$playerState"
        )
        IxmeRio.changedPlayerStatus(isPipMode, playerState)
    }

    fun destroy() {
        val playerState = IxmeRio.PlayerLifecycle.DESTROYED
        log(
            "destroy()",
            "isPipMode=$isPipMode, playerState=$playerState"
        )
        // Status is reported before the player is released and IxmeRio.status is reset last.
        IxmeRio.authToken = ""
        IxmeRio.successCampaignJoin = false
        IxmeRio.changedPlayerStatus(isPipMode, playerState)
        // Player and sound resources are released only after the global status has been reported.
        listener.releasePlayer()
        ixmeRioSound?.release()
        IxmeRio.status = IxmeRio.Status.None
    }

    /**
     * Set once the page reports that the video is initialized. It is public and also writable from
     * outside.
     */
    var isVideoInitialized = false
    /**
     * Resets the campaign-join flag, tells the page, sends it the current network type if one is
     * known, and mutes both the page and the player when the app asks for muted start.
     */
    override fun videoInitialized() {
        IxmeRio.successCampaignJoin = false
        webView.videoInitialized()
        IxmeRioNetworkChecker.networkTypeLiveData.value?.let { webView.onChangedNetworkCapability(it) }
        isVideoInitialized = true
        if (IxmeRio.isMuteWhenPlayStart) {
            webView.setVideoMute(true)
            listener.mute(true)
        }
    }
    /**
     * Unmuting also asks the player side to regain audio, while muting only mutes.
     */
    override fun setVideoMute(isMuted : Boolean){
        listener.mute(isMuted)
        if(!isMuted) {
            listener.gainAudio()
        }
    }

    override val libraryVersionName = "1.0.0"

    /**
     * Updates the global status to PIP or Full, tells the page, and reports CREATED again with the
     * new picture-in-picture flag.
     */
    fun onPIPModeChanged(isInPictureInPictureMode: Boolean) {
        isPipMode = isInPictureInPictureMode
        IxmeRio.status = if (isInPictureInPictureMode) IxmeRio.Status.PIP else IxmeRio.Status.Full
        webView.onPIPModeChanged(isInPictureInPictureMode)
        IxmeRio.changedPlayerStatus(isPipMode, IxmeRio.PlayerLifecycle.CREATED)
        log(
            "onPIPModeChanged($isInPictureInPictureMode)",
            "isPipMode=$isPipMode, playerState=${IxmeRio.PlayerLifecycle.CREATED}"
        )
    }

    /**
     * Page log lines are stored as WEB-type internal logs.
     */
    override val webLogCallback: (String) -> Unit = {
        IxmeRio.logInternal(IxmeRioLogType.WEB, it)
    }

    private val _campaignMetaDataLiveData: MutableLiveData<IxmeRioPlayerLiveResponse> =
        MutableLiveData()
    val campaignMetaDataLiveData: LiveData<IxmeRioPlayerLiveResponse>
        get() = _campaignMetaDataLiveData

    /**
     * Runs in `viewModelScope` from the base class. On failure the exception is logged and the
     * LiveData keeps its previous value.
     */
    fun getCampaignMetaData(accessKey: String, campaignKey: String) {
        viewModelScope.launch {
            try {
                val result = IxmeRioPlayerServiceImpl().live(accessKey, campaignKey)
                _campaignMetaDataLiveData.value = result
            } catch (exception: Exception) {
                errorIxmeRioLog(exception)
            }
        }
    }

    override fun onChatClicked() {
        listener.showChatInputView()
    }

    override fun onShareClicked(shareUrl: String) {
        listener.showShareSheet(shareUrl)
    }

    /**
     * A loading indicator is requested with the poster only while no stream URL is set.
     */
    override fun posterImageDownload(url: String?) {
        val showProgress = _liveStreamUrl.isEmpty()
        listener.showPosterImage(url, showProgress)
    }

    /**
     * Null or empty clears a stream that was set, releasing the player and hiding its view; with
     * no stream set it does nothing. A URL equal to the current one is ignored while READY or
     * BUFFERING, so playback is not restarted, but the same URL in IDLE or ENDED is prepared
     * again.
     */
    override fun setLiveStreamUrl(url: String?) {
        if (url.isNullOrEmpty()) {
            if (_liveStreamUrl.isNotEmpty()) {
                _liveStreamUrl = ""
                listener.releasePlayer()
                listener.hidePlayerView()
            }
            return
        } else {
            if (_liveStreamUrl == url && (playerState == IxmeRioExoPlayer.State.STATE_READY || playerState == IxmeRioExoPlayer.State.STATE_BUFFERING)) {
                return
            }
            _liveStreamUrl = url

            // The player is created on first use with the tuning values current at this moment.
            if (!listener.isPlayerInit()) {
                listener.initializePlayer(
                    _isReplayCached && _isReplayMode ?: false,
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

            playWithPrepare()
        }
    }

    override fun onPIPClicked() {
        listener.enterPIP(true)
    }

    fun getLiveStreamUrl(): String {
        return _liveStreamUrl
    }

    /**
     * Nullable view of the mode. The `isReplayMode()` function below maps null to false.
     */
    val isReplayMode: Boolean?
        get() = _isReplayMode

    /**
     * Set only by `setVideoAspectRatio` once both parts of a "w:h" string parse. They stay null
     * until then.
     */
    private var videoNumerator : Int? = null
    private var videoDenominator : Int? = null
    /** 16:9 이면 landscape */
    fun isLandscapeVideo() : Boolean {
        val numerator = videoNumerator ?: return false
        val denominator = videoDenominator ?: return false
        return numerator > denominator
    }

    fun getPipAspectRatio() = "$pipNumerator:$pipDenominator"

    private fun setVideoAspectRatio(ratio: String?) {
        if (ratio == null) {return}
        ratio.split(":").let { list ->
            if (list.size == 2) {
                // The ?: return leaves setVideoAspectRatio itself, so "16:x", like input with
                // other than two parts, changes nothing.
                val numerator = list[0].toIntOrNull() ?: return
                // The numerator is parsed first and returns on failure, so the two fields are only
                // ever assigned together. For "4:3", 4 and 3 are stored.
                videoDenominator = list[1].toIntOrNull() ?: return
                videoNumerator = numerator
                debugIxmeRioLog("videoNumerator=$videoNumerator, videoDenominator=$videoDenominator")
            }
        }
    }

    /**
     * Player tuning values with their defaults. They are passed positionally to
     * `initializePlayer`, so they affect only a player created after they are set.
     */
    private var _isInitConfiguration = false
    private var _isReplayCached = false
    private var _handleAudioFocus = false
    private var _minDurationForQualityIncreaseMs = 2000
    private var _maxDurationForQualityDecreaseMs = 25000
    private var _minDurationToRetainAfterDiscardMs = 12000
    private var _bandwidthFraction = 0.55.toFloat()
    private var _bufferedFractionToLiveEdgeForQualityIncrease = 0.375.toFloat()
    private var _minBufferMs = 2000
    private var _maxBufferMs = 6000
    private var _bufferForPlaybackMs = 2000
    private var _bufferForPlaybackAfterRebufferMs = 1000

    fun isInitConfiguration() = _isInitConfiguration
    fun isReplayCached() = _isReplayCached
    fun getHandleAudioFocus() = _handleAudioFocus
    fun getMinDurationForQualityIncreaseMs() = _minDurationForQualityIncreaseMs
    fun getMaxDurationForQualityDecreaseMs() = _maxDurationForQualityDecreaseMs
    fun getMinDurationToRetainAfterDiscardMs() = _minDurationToRetainAfterDiscardMs
    fun getBandwidthFraction() = _bandwidthFraction
    fun getBufferedFractionToLiveEdgeForQualityIncrease() = _bufferedFractionToLiveEdgeForQualityIncrease
    fun getMinBufferMs() = _minBufferMs
    fun getMaxBufferMs() = _maxBufferMs
    fun getBufferForPlaybackMs() = _bufferForPlaybackMs
    fun getBufferForPlaybackAfterRebufferMs() = _bufferForPlaybackAfterRebufferMs

    /**
     * The configuration flag and position reset happen before the try, so they stay in effect even
     * when parsing fails. The four chat and campaign keys are required: if any is missing, an
     * exception skips the orientation, tuning and callback steps below.
     */
    override fun setConfiguration(payload: String) {
        _isInitConfiguration = true
        currentPlaySec = 0.0f
        try {
            listener.resetInternalProperty()
            val jsonObject = JSONObject(payload)
            val placeHolder = jsonObject.getString("chatInputPlaceholderText")
            val sendText = jsonObject.getString("chatInputSendText")
            val inputMaxLength = jsonObject.getInt("chatInputMaxLength")
            val info = jsonObject.getJSONObject("campaignInfo")
            // "isReplay" changes the mode only when present. An absent key keeps the earlier
            // value, null included.
            if (jsonObject.has("isReplay")) {
                _isReplayMode = jsonObject.getBoolean("isReplay")
            }
            // A ratio that fails to parse keeps the earlier video ratio, so the orientation is
            // chosen from the earlier values, or portrait when there are none.
            if (jsonObject.has("videoAspectRatio")) {
                val videoAspectRatio = jsonObject.getString("videoAspectRatio")
                setVideoAspectRatio(videoAspectRatio)
                if (isLandscapeVideo()) {
                    listener.setLandscapeMode()
                    listener.setAspectRatio(videoAspectRatio, true)
                } else {
                    listener.setFixedPortrait()
                    listener.setStatusBarTransparent()
                    listener.setAspectRatio(videoAspectRatio, false)
                }
            } else {
                listener.setFixedPortrait()
                listener.setStatusBarTransparent()
            }

            // LL-HLS is detected case-insensitively by prefix, so a "streamEdgeType" of
            // "llhls-edge" gives true. A missing object or key gives false.
            val isLLHLS = jsonObject.optJSONObject("configJson")?.optString("streamEdgeType")?.uppercase()?.startsWith("LLHLS") ?: false

            // If "sdkClientSettings" is absent, every tuning value keeps its previous setting. If
            // it is present, each key is read separately, and a missing or unreadable key falls
            // back to its default rather than to the previous value.
            jsonObject.optJSONObject("sdkClientSettings")?.let {
                _isReplayCached = runCatching { it.getBoolean("isReplayCached") }.getOrElse { false }
                _minDurationForQualityIncreaseMs = runCatching { it.getInt("minDurationForQualityIncreaseMs") }.getOrNull() ?: /* default value = */ 2000
                _maxDurationForQualityDecreaseMs = runCatching { it.getInt("maxDurationForQualityDecreaseMs") }.getOrNull() ?: /* default value = */ 25000
                _minDurationToRetainAfterDiscardMs = runCatching { it.getInt("minDurationToRetainAfterDiscardMs") }.getOrNull() ?: /* default value = */ 12000
                _bandwidthFraction = runCatching { it.getDouble("bandwidthFraction").toFloat() }.getOrNull() ?: /* default value = */ 0.55.toFloat()
                _bufferedFractionToLiveEdgeForQualityIncrease =
                    runCatching { it.getDouble("bufferedFractionToLiveEdgeForQualityIncrease").toFloat() }.getOrNull() ?: /* default value = */ 0.375.toFloat()
                // For LL-HLS streams the four buffer values come only from the "...ForLLHLS" keys.
                // The plain keys are then ignored, and the other way round.
                _minBufferMs = runCatching { it.getInt(if (isLLHLS) "minBufferMsForLLHLS" else "minBufferMs") }.getOrNull() ?: /* default value = */ 2000
                _maxBufferMs = runCatching { it.getInt(if (isLLHLS) "maxBufferMsForLLHLS" else "maxBufferMs") }.getOrNull() ?: /* default value = */ 6000
                _bufferForPlaybackMs = runCatching { it.getInt(if (isLLHLS) "bufferForPlaybackMsForLLHLS" else "bufferForPlaybackMs") }.getOrNull() ?: /* default value = */ 2000
                _bufferForPlaybackAfterRebufferMs =
                    runCatching { it.getInt(if (isLLHLS) "bufferForPlaybackAfterRebufferMsForLLHLS" else "bufferForPlaybackAfterRebufferMs") }.getOrNull() ?: /* default value = */ 1000
            }


            // App callbacks and chat input setup run only after every setting has been applied.
            IxmeRio.handler?.onCampaignInfo(info)
            IxmeRio.logInternal(IxmeRioLogType.CALLBACK, "onCampaignInfo=$info")
            listener.setChatInputViewInfo(placeHolder, sendText, inputMaxLength)
            listener.checkAccessibility()
            listener.sendSafeAreaOnRotationChanged()
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    /**
     * A result of 0 clears the chat input. Any other result leaves the typed text in place.
     */
    override fun written(result: Int) {
        if (result == 0) {
            listener.clearChatInput()
        }
    }

    /**
     * Unplugging pauses through the focus-loss path unless the app keeps playback going. When it
     * does, the device is muted only if the app asks for that.
     */
    fun headsetOff() {
        if (!IxmeRio.isKeepPlayVideoOnHeadphoneUnplugged) {
            lossAudioFocus()
        } else {
            if (IxmeRio.isMuteVideoOnHeadphoneUnplugged) {
                listener.deviceMute()
            }
        }
    }

    /**
     * The "state" extra of a headset plug broadcast is 0 when unplugged. Any other value,
     * including the -1 used when the extra is missing, resumes through `gainAudioFocus`.
     */
    fun headsetPlugAction(intent: Intent) {
        if (intent.getIntExtra("state", -1) != 0) {
            gainAudioFocus()
        }
    }

    fun bluetoothHeadsetConnectionStateChanged(intent: Intent) {
        // Extra state 0 is `BluetoothProfile.STATE_DISCONNECTED`. Every other state, including
        // connecting, disconnecting or a missing extra (-1), resumes through `gainAudioFocus`.
        if (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) != 0) {
            gainAudioFocus()
        }
    }

    /**
     * Set when a call ends and consumed by the next `onStart`, which then decides whether to
     * resume.
     */
    private var callStateIdle = false
    fun callStateIdle() {
        callStateIdle = true
        try {
            // The reaction happens only when the "zen_mode" global setting reads 0. Without
            // auto-resume the player is paused through the focus-loss path after 1 s; otherwise it
            // resumes at once. A missing setting is logged and nothing else happens.
            val zenMode = Settings.Global.getInt(activity.contentResolver, "zen_mode")
            if (zenMode == 0) {
                if (!IxmeRio.isAutoResumeVideoOnCallEnded) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        lossAudioFocus()
                    }, 1000)
                } else {
                    gainAudioFocus()
                }
            }
        } catch (e: Settings.SettingNotFoundException) {
            errorIxmeRioLog(e)
        }
    }

    fun callStateOffHook() {
        // A call being answered pauses only a known live stream. Replay and unknown modes are left
        // as they are.
        if (_isReplayMode == false) {
            listener.pauseVideo()
        }
    }

    fun callStateRinging() {
        try {
            // While ringing, playback is paused through the focus-loss path only when "zen_mode"
            // reads 0.
            val zenMode = Settings.Global.getInt(activity.contentResolver, "zen_mode")
            debugIxmeRioLog("zenMode[$zenMode]")
            if (zenMode == 0) {
                lossAudioFocus()
            }
        } catch (e: Settings.SettingNotFoundException) {
            errorIxmeRioLog(e)
        }
    }

    fun onKeyboardHide() {
        webView.hiddenChatInput()
        webView.setChatListMarginBottom(0)
    }

    fun onActivityBackPressed() {
        // The page receives the back press together with the app's back-to-PIP preference.
        JSONObject().apply {
            put("isEnterPipModeOnBackPressed", IxmeRio.isEnterPipModeOnBackPressed)
        }.let {
            sendCommandMessage("ON_CLICK_SYSTEM_BACK_BUTTON", it.toString())
        }
    }

    fun setChatListMarginBottom(height: Int) {
        webView.setChatListMarginBottom(height)
    }

    fun sendChatMessage(message: String) {
        // The message is sent to the page as {"message": ...}. If serialization fails, an empty
        // string is written.
        val jsonData = JSONObject()
        jsonData.put("message", message)
        webView.write(toJson(jsonData))
    }

    fun isReplayMode() = _isReplayMode ?: false

    /**
     * Stores the ratio used by `getPipAspectRatio` and `getRatio`, and passes it to the player
     * host.
     */
    fun setRatio(numerator: Int, denominator: Int, withEnterPip: Boolean) {
        this.pipNumerator = numerator
        this.pipDenominator = denominator
        listener.setAspectRatio(numerator, denominator, withEnterPip)
    }

    fun getRatio(): Float {
        // Float division keeps the fraction: the default 9:16 gives 0.5625 instead of integer 0.
        return pipNumerator / pipDenominator.toFloat()
    }

    override fun setPlaybackSpeed(rate: Float) {
        listener.setPlaybackSpeed(rate)
    }


    /**
     * Forwards every lifecycle event of the observed owner to the page.
     */
    private val observer =
        LifecycleEventObserver { owner: LifecycleOwner, event: Lifecycle.Event ->
            webView.sendLifecycleState(event)
        }

    fun setLifecycleObserver(owner: LifecycleOwner) {
        // Removing the same observer instance first keeps repeated calls from registering it
        // twice.
        owner.lifecycle.removeObserver(observer)
        owner.lifecycle.addObserver(observer)
    }

    fun onStart() {
        // After a call ends the flag is cleared, and resuming is skipped this one time unless the
        // app enables auto-resume.
        if (callStateIdle) {
            callStateIdle = false
            if (!IxmeRio.isAutoResumeVideoOnCallEnded) {
                return
            }
        }

        // Replay re-prepares only when stopped, seeking back to the saved position, then pauses
        // again if the user had paused, because `playWithPrepare` always starts playback. Live
        // always re-prepares to rejoin the stream. An unknown mode does nothing.
        _isReplayMode?.let { isReplay ->
            if (isReplay) {
                if (!listener.isPlaying()) {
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
        // The video is stopped on every stop event; `onStart` restarts it through
        // `playWithPrepare`.
        listener.stopVideo()
    }

    fun isLiveStreamUrlEmpty() = _liveStreamUrl.isEmpty()

    fun metadataUpdated(json: String) {
        webView.onVideoMetadataUpdated(json)
    }

    override fun setUserName(payload: String) {
        try {
            // A payload that is not a JSON object is logged, and the handler is not called.
            IxmeRio.handler?.onSetUserName(JSONObject(payload))
            IxmeRio.logInternal(IxmeRioLogType.CALLBACK, "onSetUserName >> $payload")
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    fun setSafeAreaMargin(left: Int, top: Int, right: Int, bottom: Int, orientation: Int) {
        // The margins are sent with the orientation value unchanged, for example
        // {"left":0,"top":48,"right":0,"bottom":34,"orientation":1}.
        val obj = JSONObject()
        obj.put("left", left)
        obj.put("top", top)
        obj.put("right", right)
        obj.put("bottom", bottom)
        obj.put("orientation", orientation)
        sendCommandMessage("SET_SAFE_AREA_MARGIN", obj.toString())
    }

    /**
     * The string payload is parsed so that it is nested as a JSON object rather than a quoted
     * string. A null payload sends nothing, and an unparsable one is logged and not sent.
     */
    fun sendCommandMessage(command: String?, payload: String?) {
        if (payload == null) return
        try {
            val obj = JSONObject()
            obj.put("command", command)
            obj.put("payload", JSONObject(payload))
            webView.sendCommandMessage(obj.toString())
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    /**
     * Same envelope, but the object is nested directly and handed to the page as a JSONObject
     * instead of a string.
     */
    fun sendCommandMessage(command: String?, payload: JSONObject?) {
        if (payload == null) return
        try {
            val obj = JSONObject()
            obj.put("command", command)
            obj.put("payload", payload)
            webView.sendCommandMessage(obj)
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }
}
