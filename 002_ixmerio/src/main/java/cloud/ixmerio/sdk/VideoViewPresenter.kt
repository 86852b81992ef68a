/*
 * Coordinates one video screen by turning web page requests and player and device events into
 * calls on the native view, the web view bridge and the global IxmeRio object. Calls from the page
 * (configuration, stream URL, play or pause, seek, sounds, coupons, navigation) update fields here
 * and then drive the view, while player callbacks update playerState and currentPlaySec and are
 * passed back to the page through WebViewCallback. liveStreamUrl, isReplayMode and playerState are
 * the shared state that decides whether a play request prepares the stream, resumes it or does
 * nothing. Player tuning values are read only when the player is created, so setConfiguration must
 * run before the first setLiveStreamUrl or playVideoByWeb for its settings to apply. Phone,
 * headset and focus events all end in lossAudioFocus or gainAudioFocus.
 */
package cloud.ixmerio.sdk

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
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.extension.debug
import cloud.ixmerio.sdk.extension.error
import cloud.ixmerio.sdk.ui.IxmeRioPlayerWebView
import org.json.JSONArray
import org.json.JSONObject

class VideoViewPresenter constructor(
    private val context: Context,
    private val view: VideoViewContract.View,
    private val webView: IxmeRioPlayerWebView
): VideoViewContract.Presenter, IxmeRioAppInterfaceListener {

    /**
     * Set from the web page through setSwipeDown and read back through isSwipeDown; nothing else
     * in this class reads it.
     */
    private var swipeDownEnabled = true
    private var isPipMode = false
    /**
     * Copy of the last state passed to onPlaybackStateChanged, used to skip duplicate URL loads,
     * to ignore play requests while buffering and to rewind after the stream has ended.
     */
    private var playerState = IxmeRioExoPlayer.State.STATE_IDLE
    /**
     * Three states: null until setConfiguration reads "isReplay" or setReplayVideoSize runs, then
     * true for replay and false for live. Several branches treat null differently from false, so
     * keep the null case when editing checks such as isReplayMode == false.
     */
    private var isReplayMode: Boolean? = null
    /**
     * Default PiP ratio is 9:16, so getRatio starts at 0.5625 until setRatio or setReplayVideoSize
     * changes it.
     */
    private var pipNumerator = 9
    private var pipDenominator = 16
    /**
     * Replay position in seconds; playWithPrepare seeks to it after preparing, and it is reset to
     * 0 by setConfiguration and when a replay ends.
     */
    private var currentPlaySec = 0F
    private var liveStreamUrl: String = ""
    /**
     * True when playback was paused by the page or by the end of a replay; onStart uses it to
     * pause again after restoring the player.
     */
    private var isReplaySelfPause = false
    private var campaignStatus = ""
    private var ixmeRioSound: IxmeRioSoundManager? = null
    /**
     * Set when a call ends and cleared by the next onStart, which then resumes only if auto resume
     * after a call is enabled.
     */
    private var callStateIdle = false
    var isVideoInitialized = false

    /**
     * Both set together by setVideoAspectRatio, or both left unchanged, so isLandscapeVideo sees
     * either a full ratio or none.
     */
    private var videoNumerator: Int? = null
    private var videoDenominator: Int? = null

    var isInitConfiguration = false
        private set

    /**
     * This and the tuning values below are read only as arguments to view.initializePlayer, so a
     * change takes effect the next time the player is created. setConfiguration restores each
     * value's default when its key is missing or has the wrong type.
     */
    var isReplayCached: Boolean = false
        private set
    var handleAudioFocus: Boolean = false
        private set
    var minDurationForQualityIncreaseMs: Int = 2000
        private set
    var maxDurationForQualityDecreaseMs: Int = 25000
        private set
    var minDurationToRetainAfterDiscardMs: Int = 12000
        private set
    var bandwidthFraction: Float = 0.55F
        private set
    var bufferedFractionToLiveEdgeForQualityIncrease: Float = 0.375F
        private set
    var minBufferMs: Int = 2000
        private set
    var maxBufferMs: Int = 6000
        private set
    var bufferForPlaybackMs: Int = 2000
        private set
    var bufferForPlaybackAfterRebufferMs: Int = 1000
        private set

    /**
     * Parses "W:H" into integers. For example "16:9" stores 16 and 9, while "16:9:1" (three parts)
     * or "16:x" stores nothing, because the return on a failed denominator parse comes before
     * videoNumerator is assigned.
     */
    private fun setVideoAspectRatio(ratio: String?) {
        if (ratio == null) return
        val ratioArray = ratio.split(":")
        if (ratioArray.size == 2) {
            val numerator = ratioArray[0].toIntOrNull() ?: return
            videoDenominator = ratioArray[1].toIntOrNull() ?: return
            videoNumerator = numerator
            debug("videoNumerator=${videoNumerator}, videoDenominator=${videoDenominator}")
        }
    }

    /**
     * Maps the web's strength name to a vibration amplitude; any other name gets the weakest value
     * of 30.
     */
    private fun vibrateTask(type: String) {
        val amplitude = when (type) {
            "LIGHT" -> 70
            "MEDIUM" -> 110
            "HEAVY" -> 250
            else -> 30
        }
        // From API 26 the pattern is a single 15 ms pulse at the chosen amplitude, and repeat -1
        // means it plays once. Older devices get 0 ms delay then 15 ms of vibration with no
        // amplitude control, so every type feels the same there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibratorService.vibrate(
                VibrationEffect.createWaveform(
                    longArrayOf(15),
                    intArrayOf(amplitude),
                    -1
                )
            )
        } else {
            @Suppress("DEPRECATION") vibratorService.vibrate(
                longArrayOf(0, 15),
                -1
            )
        }
    }

    /**
     * Resolved on first vibration and cast directly to Vibrator.
     */
    private val vibratorService by lazy {
        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    /**
     * 웹뷰 콜케백 클래스
     */
    private val webViewCallback: WebViewCallback by lazy {
        // Created on first use, so building this presenter does not touch the web view bridge.
        WebViewCallback(webView)
    }


    /**
     * Serialises the object and logs the text; if that throws, the error is logged and an empty
     * string is returned in its place.
     */
    private fun JSONObject.toJson(): String {
        return try {
            toString().apply {
                debug("toJson >> $this")
            }
        } catch (e: Exception) {
            error(e)
            ""
        }
    }

    /**
     * 로그 출력
     */
    private fun log(func: String = "", message: String = "") {
        // The ">>" separator and the message are added only when the message is not empty.
        debug("Presenter::${func} ${if (message.isNotEmpty()) ">> $message" else ""}")
    }


    /**
     * Forwards every lifecycle event of the owner given to setLifecycleObserver to the page.
     */
    private val observer = LifecycleEventObserver { _, event ->
        webViewCallback.sendLifecycleState(event)
    }


    override fun getLibraryVersionName(): String {
        return "1.4.7"
    }

    override fun getWebLogCallback(): (String) -> Unit {
        // Web log lines are routed to the native debug log.
        return { message -> debug(message) }
    }

    override fun onCreate() {
        log("onCreate()", "isPipMode=$isPipMode, playerState=${IxmeRio.PlayerLifecycle.CREATED}")
        IxmeRio.changedPlayerStatus(isPipMode, IxmeRio.PlayerLifecycle.CREATED)
    }

    /**
     * Clears the session's global state (auth token, join flag, player status) before releasing
     * the player and sounds, then sets the global status to None.
     */
    override fun destroy() {
        log("destroy()", "isPipMode=$isPipMode, playerState=${IxmeRio.PlayerLifecycle.DESTROYED}")
        IxmeRio.setAuthToken("")
        IxmeRio.isSuccessCampaignJoin = false
        IxmeRio.changedPlayerStatus(isPipMode, IxmeRio.PlayerLifecycle.DESTROYED)
        view.releasePlayer()
        ixmeRioSound?.release()
        IxmeRio.setStatus(IxmeRio.Status.None)
    }

    /**
     * Resets the campaign join flag each time the video is initialised; onSuccessCampaignJoin sets
     * it again later. When mute at start is enabled, both the page and the native player are muted
     * so they agree.
     */
    override fun videoInitialized() {
        IxmeRio.isSuccessCampaignJoin = false
        webViewCallback.videoInitialized()
        isVideoInitialized = true
        if (IxmeRio.isMuteWhenPlayStart()) {
            webViewCallback.setVideoMute(true)
            view.mute(true)
        }
    }

    /**
     * Updates the local flag, the global status and the page, then reports the CREATED lifecycle
     * again so listeners see the new PiP flag.
     */
    override fun onPIPModeChanged(isInPictureInPictureMode: Boolean) {
        isPipMode = isInPictureInPictureMode
        IxmeRio.setStatus(if (isInPictureInPictureMode) IxmeRio.Status.PIP else IxmeRio.Status.Full)
        webViewCallback.onPIPModeChanged(isInPictureInPictureMode)
        IxmeRio.changedPlayerStatus(isPipMode, IxmeRio.PlayerLifecycle.CREATED)
        log("onPIPModeChanged($isInPictureInPictureMode)", "isPipMode=$isPipMode, playerState=${IxmeRio.PlayerLifecycle.CREATED}")
    }

    override fun onChatClicked() {
        view.showChatInputView()
    }

    override fun onShareClicked(shareUrl: String) {
        view.showShareSheet(shareUrl)
    }

    /**
     * The view is told whether the player view still needs setting up; this is true while no
     * stream URL has been stored.
     */
    override fun posterImageDownload(url: String?) {
        val isPlayerViewInit = liveStreamUrl.isEmpty()
        view.showPosterImage(url, isPlayerViewInit)
    }

    /**
     * A null or empty URL stops the current stream and hides the player, and does nothing if no
     * stream is set. The same URL is ignored while the player is READY or BUFFERING, but it is
     * loaded again in IDLE or ENDED.
     */
    override fun setLiveStreamUrl(url: String?) {
        if (url.isNullOrEmpty()) {
            if (liveStreamUrl.isNotEmpty()) {
                liveStreamUrl = ""
                view.releasePlayer()
                view.hidePlayerView()
            }
            return
        } else if (liveStreamUrl == url && (playerState == IxmeRioExoPlayer.State.STATE_READY || playerState == IxmeRioExoPlayer.State.STATE_BUFFERING)){
            // video 정보가 동일한 경우 중복 처리 방지
            return
        }
        // The URL is stored before the player is created because playWithPrepare reads the field,
        // not the argument.
        liveStreamUrl = url
        if (!view.isPlayerInit()) {
            // Caching is enabled only for replays with isReplayCached set; a null isReplayMode
            // counts as live here.
            view.initializePlayer(
                enableCache = isReplayCached && isReplayMode == true,
                handleAudioFocus = handleAudioFocus,
                minDurationForQualityIncreaseMs = minDurationForQualityIncreaseMs,
                maxDurationForQualityDecreaseMs = maxDurationForQualityDecreaseMs,
                minDurationToRetainAfterDiscardMs = minDurationToRetainAfterDiscardMs,
                bandwidthFraction = bandwidthFraction,
                bufferedFractionToLiveEdgeForQualityIncrease = bufferedFractionToLiveEdgeForQualityIncrease,
                minBufferMs = minBufferMs,
                maxBufferMs = maxBufferMs,
                bufferForPlaybackMs = bufferForPlaybackMs,
                bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs
            )
        }
        playWithPrepare()
    }

    override fun onPIPClicked() {
        view.enterPIP(true)
    }

    override fun isLandscapeVideo(): Boolean {
        // True only when both parts are known and the width is larger, so "16:9" is landscape
        // while "9:16", "1:1" or no ratio gives false.
        videoNumerator?.let { num ->
            videoDenominator?.let { den ->
                return num > den
            }
        }
        return false
    }

    override fun getPipAspectRatio(): String {
        return "${pipNumerator}:${pipDenominator}"
    }

    /**
     * Applies the page's configuration. The flag and the position reset happen before parsing, so
     * they stay in effect even if the payload fails to parse.
     */
    override fun setConfiguration(payload: String) {
        // 환경 설정 데이터가 전송되었을 때 플레이어의 초기화 상태를 true로 변경
        isInitConfiguration = true
        currentPlaySec = 0F

        // The four getString, getInt and getJSONObject reads throw when a key is missing, which
        // jumps to the catch; orientation, tuning, landing and the campaign callbacks are then all
        // skipped.
        try {
            view.resetInternalProperty()
            val jsonObject = JSONObject(payload)
            val placeholderText = jsonObject.getString("chatInputPlaceholderText")
            val sendText = jsonObject.getString("chatInputSendText")
            val maxLength = jsonObject.getInt("chatInputMaxLength")
            val info = jsonObject.getJSONObject("campaignInfo")

            // Without "isReplay", the mode from an earlier configuration or from
            // setReplayVideoSize is kept.
            if (jsonObject.has("isReplay")) {
                isReplayMode = jsonObject.getBoolean("isReplay")
            }

            if (jsonObject.has("videoAspectRatio")) {
                val videoAspectRatio = jsonObject.getString("videoAspectRatio")
                setVideoAspectRatio(videoAspectRatio)
                // Landscape video switches the screen to landscape and asks for PiP when the ratio
                // is applied; portrait video fixes portrait and makes the status bar transparent.
                // Without a ratio, the portrait setup runs and setAspectRatio is not called.
                if (isLandscapeVideo()) {
                    view.setLandscapeMode()
                    view.setAspectRatio(videoAspectRatio, withEnterPip = true)
                } else {
                    view.setFixedPortrait()
                    view.setStatusBarTransparent()
                    view.setAspectRatio(videoAspectRatio, withEnterPip = false)
                }
            } else {
                view.setFixedPortrait()
                view.setStatusBarTransparent()
            }

            // sdkClientSettings is optional. When it is absent the tuning fields keep their
            // current values; when it is present, each key falls back to its own default on its
            // own.
            val item = kotlin.runCatching { jsonObject.getJSONObject("sdkClientSettings") }.getOrNull()
            item?.let {
                isReplayCached = kotlin.runCatching { it.getBoolean("isReplayCached") }.getOrNull() ?: false
                minDurationForQualityIncreaseMs = kotlin.runCatching { it.getInt("minDurationForQualityIncreaseMs") }.getOrNull() ?: 2000
                maxDurationForQualityDecreaseMs = kotlin.runCatching { it.getInt("maxDurationForQualityDecreaseMs") }.getOrNull() ?: 25000
                minDurationToRetainAfterDiscardMs = kotlin.runCatching { it.getInt("minDurationToRetainAfterDiscardMs") }.getOrNull() ?: 12000
                // JSON numbers are read as Double and narrowed to Float, for example 0.6 becomes
                // 0.6F.
                bandwidthFraction = kotlin.runCatching { it.getDouble("bandwidthFraction") }.getOrNull()?.toFloat() ?: 0.55F
                bufferedFractionToLiveEdgeForQualityIncrease = kotlin.runCatching { it.getDouble("bufferedFractionToLiveEdgeForQualityIncrease") }.getOrNull()?.toFloat() ?: 0.375F
                minBufferMs = kotlin.runCatching { it.getInt("minBufferMs") }.getOrNull() ?: 2000
                maxBufferMs = kotlin.runCatching { it.getInt("maxBufferMs") }.getOrNull() ?: 6000
                bufferForPlaybackMs = kotlin.runCatching { it.getInt("bufferForPlaybackMs") }.getOrNull() ?: 2000
                bufferForPlaybackAfterRebufferMs = kotlin.runCatching { it.getInt("bufferForPlaybackAfterRebufferMs") }.getOrNull() ?: 1000
            }

            // Runs only after the required fields and the optional settings have been read, so the
            // listeners never get a partly applied configuration.
            view.landingComplete()
            // Both handler callbacks get the same campaignInfo object.
            IxmeRio.handler?.campaignInfo(info)
            IxmeRio.handler?.onCampaignInfo(info)
            IxmeRio.log(IxmeRioLogType.CALLBACK, "onCampaignInfo=$info")
            view.setChatInputViewInfo(placeholderText, sendText, maxLength)
            view.checkAccessibility()
            view.sendSafeAreaOnRotationChanged()
        } catch (e: Exception) {
            error(e)
        }
    }

    /**
     * A result of 0 clears the chat input; any other result keeps the typed text.
     */
    override fun written(result: Int) {
        if (result == 0) {
            view.clearChatInput()
        }
    }

    /**
     * Unplugging pauses through lossAudioFocus unless keep playing is on. With keep playing on,
     * the device is muted only if mute on unplug is also on; otherwise playback goes on unchanged.
     */
    override fun headsetOff() {
        if (!IxmeRio.isKeepPlayVideoOnHeadphoneUnplugged()) {
            lossAudioFocus()
        } else if (IxmeRio.isMuteVideoOnHeadphoneUnplugged()) {
            view.deviceMute()
        }
    }

    override fun headsetPlugAction(intent: Intent) {
        // Any state other than 0, including the -1 default when the extra is missing, regains
        // audio focus.
        val state = intent.getIntExtra("state", -1)
        if (state != 0) {
            gainAudioFocus()
        }
    }

    override fun bluetoothHeadsetConnectionStateChanged(intent: Intent) {
        // Same rule as headsetPlugAction: every value except 0, including the -1 default, triggers
        // gainAudioFocus.
        val state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1)
        if (state != 0) {
            gainAudioFocus()
        }
    }

    /**
     * The flag is set before anything else so that onStart knows a call has just ended, even when
     * the settings read below fails.
     */
    override fun callStateIdle() {
        callStateIdle = true
        try {
            // Acts only when the global zen_mode setting reads 0; a missing setting is logged and
            // playback is left as it is.
            val zenMode = Settings.Global.getInt(context.contentResolver, "zen_mode")
            if (zenMode == 0) {
                if (IxmeRio.isAutoResumeVideoOnCallEnded()) {
                    gainAudioFocus()
                } else {
                    // Without auto resume, focus loss is posted on the main looper after 1000 ms
                    // instead of running at once.
                    Handler(Looper.getMainLooper()).postDelayed({
                        lossAudioFocus()
                    }, 1000)
                }
            }
        } catch (e: Settings.SettingNotFoundException) {
            error(e)
        }
    }

    /**
     * Only live streams are paused when a call is answered; replays and the unset mode are left
     * alone.
     */
    override fun callStateOffHook() {
        if (isReplayMode == false) {
            view.pauseVideo()
        }
    }

    /**
     * Releases audio focus when the phone rings, but only when zen_mode reads 0.
     */
    override fun callStateRinging() {
        try {
            val zenMode = Settings.Global.getInt(context.contentResolver, "zen_mode")
            debug("zenMode[$zenMode]")
            if (zenMode == 0) {
                lossAudioFocus()
            }
        } catch (e: Settings.SettingNotFoundException) {
            error(e)
        }
    }

    /**
     * Marks the pause as the page's own choice so onStart pauses again after restoring a replay.
     */
    override fun pause() {
        isReplaySelfPause = true
        view.pauseVideo()
    }

    /**
     * Prepares the stored URL and starts playback; it does nothing if no URL is stored. A stream
     * in the ENDED state is first rewound to 0.
     */
    override fun playWithPrepare() {
        log("playWithPrepare()")
        if (liveStreamUrl.isEmpty()) {
            debug("Empty liveStreamUrl. return ~")
            return
        }
        view.prepareVideo(liveStreamUrl)
        if (playerState == IxmeRioExoPlayer.State.STATE_ENDED) {
            view.seekTo(0)
        }

        // Replays play and then seek to the saved position, for example 12.5 s gives
        // seekTo(12500). Live and unset modes hide the reload button and play from wherever the
        // stream is.
        when (isReplayMode) {
            true -> {
                view.playVideo()
                debug("replay video current position : ${currentPlaySec}sec")
                view.seekTo((currentPlaySec * 1000).toLong())
            }

            else -> {
                webViewCallback.reloadBtn(false)
                view.playVideo()
            }
        }
    }

    /**
     * Play request from the page. It clears the self-pause flag, then either creates and prepares
     * the player, resumes a READY player, or prepares again.
     */
    override fun playVideoByWeb() {
        isReplaySelfPause = false
        if (!view.isPlayerInit()) {
            // 플레이어가 초기화되지 않은 경우 초기화 후 재생한다.
            view.initializePlayer(
                enableCache = isReplayCached && isReplayMode == true,
                handleAudioFocus = handleAudioFocus,
                minDurationForQualityIncreaseMs = minDurationForQualityIncreaseMs,
                maxDurationForQualityDecreaseMs = maxDurationForQualityDecreaseMs,
                minDurationToRetainAfterDiscardMs = minDurationToRetainAfterDiscardMs,
                bandwidthFraction = bandwidthFraction,
                bufferedFractionToLiveEdgeForQualityIncrease = bufferedFractionToLiveEdgeForQualityIncrease,
                minBufferMs = minBufferMs,
                maxBufferMs = maxBufferMs,
                bufferForPlaybackMs = bufferForPlaybackMs,
                bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs
            )
            playWithPrepare()
        } else {
            when (playerState) {
                IxmeRioExoPlayer.State.STATE_READY -> view.playVideo()
                // While buffering, the player is already loading, so the request is dropped
                // instead of preparing the stream again.
                IxmeRioExoPlayer.State.STATE_BUFFERING -> Unit
                else -> playWithPrepare()
            }
        }
    }

    override fun reloadVideo() {
        playWithPrepare()
    }

    /**
     * Does nothing when no stream URL is stored, so an error after the stream was cleared does not
     * restart it.
     */
    override fun retryVideoPlay() {
        if(liveStreamUrl.isNotEmpty()){
            playWithPrepare()
            IxmeRio.log(IxmeRioLogType.APP, "플레이어 재생 상태 : retry")
        }
    }

    override fun onReceivedCommand(context: Context, command: String, data: JSONObject) {
        IxmeRio.handler?.onReceivedCommand(context, command, data)
    }

    override fun onSuccessCampaignJoin() {
        IxmeRio.isSuccessCampaignJoin = true
    }

    /**
     * An empty key is ignored and the current campaign key is kept.
     */
    override fun willRedirectCampaign(ck: String) {
        if (ck.isNotEmpty()) {
            IxmeRio.setCampaignKey(ck)
        }
    }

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
     * The previous sound manager is released before it is replaced so its players are freed.
     */
    override fun setSounds(context: Context, sounds: JSONArray) {
        ixmeRioSound?.release()
        ixmeRioSound = IxmeRioSoundManager(context, sounds)
    }

    /**
     * Sound calls before setSounds are ignored because the manager is still null.
     */
    override fun playSound(alias: String, url: String) {
        ixmeRioSound?.play(alias, url)
    }

    override fun stopSound(alias: String) {
        ixmeRioSound?.stop(alias)
    }

    /**
     * Opens the URI with ACTION_VIEW; when no app can handle it, the ActivityNotFoundException is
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

    override fun setVideoPosition(x: Int, y: Int, width: Int, height: Int, centerCrop: Boolean) {
        view.setVideoPosition(x, y, width, height, centerCrop)
    }

    override fun setScreenOrientation(orientation: String) {
        view.setScreenOrientation(orientation)
    }

    override fun onChangedVideoExpanded(videoExpanded: Boolean) {
        view.setVideoExpanded(videoExpanded)
    }

    /**
     * Does nothing when the URL is null or when the app has set no next action.
     */
    override fun navigation(url: String?) {
        if (url == null) return
        val action = IxmeRio.getNextActionOnHandleNavigation() ?: return
        when(action) {
            // PiP and CLOSE first change the screen, then wait 500 ms on the main looper before
            // both navigation calls; KEEP navigates at once. Each branch calls both the URL-only
            // and the context overloads.
            IxmeRio.ActionType.PIP -> {
                view.enterPipOrSkip()
                view.moveToFront()
                Handler(Looper.getMainLooper()).postDelayed({
                    IxmeRio.navigation(url)
                    IxmeRio.navigation(context, url)
                }, 500L)
            }
            IxmeRio.ActionType.KEEP -> {
                IxmeRio.navigation(url)
                IxmeRio.navigation(context, url)
            }
            IxmeRio.ActionType.CLOSE -> {
                IxmeRio.close()
                Handler(Looper.getMainLooper()).postDelayed({
                    IxmeRio.navigation(url)
                    IxmeRio.navigation(context, url)
                }, 500L)
            }
        }
    }

    /**
     * Page results for the coupon are passed on under the same coupon id. Both couponResult
     * overloads, the string form and the typed form, forward to the page.
     */
    override fun downloadCoupon(id: String?) {
        if (id == null) return
        IxmeRio.downloadCoupon(context, id, object : IxmeRioHandlerCallback {
            override fun complete() {
                webViewCallback.completeDownloadCoupon(id)
            }

            override fun couponResult(
                isDownloadSuccess: Boolean,
                message: String,
                couponStatus: String,
                alertType: String
            ) {
                webViewCallback.couponDownloadResult(id, isDownloadSuccess, message, couponStatus, alertType)
            }

            override fun couponResult(
                isDownloadSuccess: Boolean,
                message: String?,
                couponStatus: IxmeRio.CouponPopupStatus,
                alertType: IxmeRio.CouponPopupResultAlertType?
            ) {
                webViewCallback.couponDownloadResult(id, isDownloadSuccess, message, couponStatus, alertType)
            }
        })
    }

    override fun close() {
        view.close()
    }

    override fun setSwipeDown(isDown: Boolean) {
        swipeDownEnabled = isDown
    }

    override fun isSwipeDown(): Boolean {
        return swipeDownEnabled
    }

    /**
     * Getting a replay size both sets the PiP ratio and switches the presenter to replay mode, for
     * example 1080 by 1920 gives a ratio of 0.5625.
     */
    override fun setReplayVideoSize(width: Int, height: Int) {
        pipNumerator = width
        pipDenominator = height
        isReplayMode = true
    }

    /**
     * Playing goes through playVideoByWeb so the player is created if needed; stopping goes
     * through pause, which sets the self-pause flag.
     */
    override fun setIsPlayingVideo(isPlayingVideo: Boolean) {
        if (isPlayingVideo) {
            playVideoByWeb()
        } else {
            pause()
        }
    }

    /**
     * The page sends seconds, which are stored as the replay position and then converted to
     * milliseconds, so 3.25 becomes 3250.
     */
    override fun seekTo(value: Float) {
        currentPlaySec = value
        view.seekTo((value * 1000).toLong()) // (ms) 단위로 이동
    }

    /**
     * Needs string fields id, type and payload; a missing field or bad JSON is logged and no
     * action is started. The result callbacks reply to the page under the same id.
     */
    override fun customAction(json: String) {
        try {
            val jsonObject = JSONObject(json)
            val id = jsonObject.getString("id")
            val type = jsonObject.getString("type")
            val payload = jsonObject.getString("payload")
            IxmeRio.customAction(context, id, type, payload, object : IxmeRioHandlerCallback {
                override fun complete() {
                    webViewCallback.completeCustomAction(id)
                }

                override fun customActionResult(
                    isDownloadSuccess: Boolean,
                    message: String,
                    couponStatus: String,
                    alertType: String
                ) {
                    webViewCallback.customActionResult(id, isDownloadSuccess, message, couponStatus, alertType)
                }

                override fun customActionResult(
                    isSuccess: Boolean,
                    message: String?,
                    couponStatus: IxmeRio.CouponPopupStatus,
                    alertType: IxmeRio.CouponPopupResultAlertType?
                ) {
                    webViewCallback.customActionResult(id, isSuccess, message, couponStatus, alertType)
                }
            })
        } catch (e: Exception) {
            error(e)
        }
    }

    override fun getCampaignStatus(): String {
        return campaignStatus
    }

    /**
     * Stores the status for getCampaignStatus before notifying both handler callbacks.
     */
    override fun onCampaignStatusChanged(status: String) {
        campaignStatus = status
        IxmeRio.handler?.changeCampaignStatus(context, status)
        IxmeRio.handler?.onChangeCampaignStatus(context, status)
    }

    override fun error(code: String, message: String) {
        IxmeRio.onError(context, code, message)
    }

    /**
     * Only replays keep the position, so a later playWithPrepare can restore it; live times are
     * only forwarded to the page.
     */
    override fun videoTimeUpdated(sec: Float) {
        if (isReplayMode == true) {
            currentPlaySec = sec
        }
        webViewCallback.onVideoTimeUpdated(sec)
    }

    /**
     * On READY the page gets the duration in seconds, for example 90500 ms from view.duration()
     * gives 90.5.
     */
    override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
        playerState = state
        debug("onPlaybackStateChanged : playerState=$playerState")
        if (playerState == IxmeRioExoPlayer.State.STATE_READY) {
            webViewCallback.onVideoDurationChanged(view.duration().toFloat() / 1000)
        }
        when (playerState) {
            IxmeRioExoPlayer.State.STATE_BUFFERING -> {
                IxmeRio.log(IxmeRioLogType.APP, "플레이어 재생 상태 : loading")
            }

            else -> Unit
        }
    }

    /**
     * The player view is shown only for real playback and not while buffering, so the poster stays
     * visible until frames arrive.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        debug("onIsPlayingChanged : playerState=${playerState}, isPlaying=${isPlaying}")
        IxmeRio.log(IxmeRioLogType.APP, "플레이어 재생 상태 : ${if (isPlaying) "play" else "pause"}")
        if (isPlaying) {
            if (playerState != IxmeRioExoPlayer.State.STATE_BUFFERING) {
                view.showPlayerView()
            }
        }

        // A replay that stops because it reached the end resets the position to 0 and counts as
        // self-paused, so onStart will not resume it.
        if (isReplayMode == true) {
            if (!isPlaying && playerState == IxmeRioExoPlayer.State.STATE_ENDED) {
                currentPlaySec = 0F
                view.pauseVideo()
                isReplaySelfPause = true
            }
        }
        webViewCallback.setIsPlayingVideo(isPlaying)
    }

    /**
     * Player errors retry only when a stream URL is stored.
     */
    override fun onPlayerError() {
        if (liveStreamUrl.isNotEmpty()){
            retryVideoPlay()
        }
    }

    /**
     * Only a pause caused by audio focus loss runs lossAudioFocus; other reasons and a true
     * playWhenReady are ignored.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: IxmeRioExoPlayer.PlayWhenReadyChangeReason) {
        debug("onPlayWhenReadyChanged(playWhenReady=${playWhenReady}, reason=${reason})")
        if (!playWhenReady) {
            when (reason) {
                IxmeRioExoPlayer.PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> {
                    lossAudioFocus()
                }

                else -> Unit
            }
        }
    }

    /**
     * Returns the raw tri-state value, unlike isReplayMode(), which turns null into false.
     */
    fun getReplayMode(): Boolean? {
        return isReplayMode
    }

    /**
     * 해당 메서드 호출 시 설정값에 따라 웹으로 전달되어 핸들링되거나 핸들링되지 않습니다.
     * 음소거 처리에 대한 웹으로의 전달은 * [sendWebVideoMute] 메서드를 활용해야 합니다.
     */
    fun lossAudioFocus() {
        // When the app has registered a focus listener, that listener handles the event and the
        // player is not touched. Otherwise a playing video is paused, and only live streams show
        // the reload button.
        IxmeRio.log("audio_loss", IxmeRioLog.Feature.ACTION)
        if (IxmeRio.getOnAudioFocusListener() != null) {
            IxmeRio.getOnAudioFocusListener()?.onLoss()
        } else {
            if (!view.isPlaying()) return
            view.pauseVideo()
            when (isReplayMode) {
                false -> webViewCallback.reloadBtn(true)

                else -> Unit
            }
        }
    }

    /**
     * 해당 메서드 호출 시 설정값에 따라 웹으로 전달되어 핸들링되거나 핸들링되지 않습니다.
     * 음소거 처리에 대한 웹으로의 전달은 * [sendWebVideoMute] 메서드를 활용해야 합니다.
     */
    fun gainAudioFocus() {
        // The app's listener takes over here as well. Otherwise a stopped replay resumes in place,
        // a stopped live stream is prepared again and its reload button is hidden, and an unset
        // mode does nothing.
        IxmeRio.log("audio_gain", IxmeRioLog.Feature.ACTION)
        if (IxmeRio.getOnAudioFocusListener() != null) {
            IxmeRio.getOnAudioFocusListener()?.onGain()
        } else {
            if (view.isPlaying()) return
            isReplayMode?.let { replay ->
                when (replay) {
                    true -> {
                        view.playVideo()
                    }

                    else -> {
                        playWithPrepare()
                    }
                }
            }

            if (isReplayMode == false) {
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
     * The page gets the back press together with the app's PiP-on-back setting and decides what to
     * do.
     */
    override fun onActivityBackPressed() {
        val payloadJson = JSONObject()
        payloadJson.put("isEnterPipModeOnBackPressed", IxmeRio.isEnterPipModeOnBackPressed())
        sendCommandMessage("ON_CLICK_SYSTEM_BACK_BUTTON", payloadJson.toString())
    }

    override fun setChatListMarginBottom(height: Int) {
        webViewCallback.setChatListMarginBottom(height)
    }

    /**
     * Wraps the text as {"message": ...}; if serialising fails, an empty string is sent.
     */
    override fun sendChatMessage(message: String) {
        val payload = JSONObject()
        payload.put("message", message)
        webViewCallback.write(payload.toJson())
    }

    /**
     * Treats the unset mode as live.
     */
    override fun isReplayMode(): Boolean {
        return isReplayMode ?: false
    }

    /**
     * Stores the ratio for getRatio and getPipAspectRatio before applying it to the view.
     */
    override fun setRatio(numerator: Int, denominator: Int, withEnterPip: Boolean) {
        pipNumerator = numerator
        pipDenominator = denominator
        view.setAspectRatio(numerator, denominator, withEnterPip)
    }

    override fun getRatio(): Float {
        return (pipNumerator.toFloat() / pipDenominator.toFloat())
    }

    /**
     * After a call ends without auto resume, this start leaves playback alone and clears the flag,
     * so the next start behaves normally.
     */
    override fun onStart() {
        if (callStateIdle) {
            callStateIdle = false
            if (!IxmeRio.isAutoResumeVideoOnCallEnded()) {
                return
            }
        }
        // With the mode unset nothing plays. A replay is prepared only if stopped and is paused
        // again if the page had paused it, while a live stream is always prepared again so it
        // starts from the current stream.
        isReplayMode?.let { replayMode ->
            if (replayMode) {
                if (!view.isPlaying()) {
                    playWithPrepare()
                }
                if (isReplaySelfPause) {
                    view.pauseVideo()
                }
            } else {
                playWithPrepare()
            }
        }
    }

    /**
     * Stops playback whenever the screen stops; onStart restores it.
     */
    override fun onStop() {
        view.stopVideo()
    }

    override fun metadataUpdated(json: String) {
        webViewCallback.onVideoMetadataUpdated(json)
    }

    /**
     * The payload must be a JSON object; otherwise the error is logged and the handler is not
     * called.
     */
    override fun setUserName(payload: String) {
        try {
            IxmeRio.handler?.onSetUserName(JSONObject(payload))
            IxmeRio.log(IxmeRioLogType.CALLBACK, "onSetUserName >> $payload")
        } catch (e: Exception) {
            error(e)
        }
    }

    /**
     * The rotation value is sent under the key "orientation".
     */
    override fun setSafeAreaMargin(left: Int, top: Int, right: Int, bottom: Int, rotation: Int) {
        val payload = JSONObject()
        payload.put("left", left)
        payload.put("top", top)
        payload.put("right", right)
        payload.put("bottom", bottom)
        payload.put("orientation", rotation)
        sendCommandMessage("SET_SAFE_AREA_MARGIN", payload.toString())
    }

    /**
     * The payload string must be a JSON object; an array or plain value throws and is logged, and
     * a null payload sends nothing.
     */
    override fun sendCommandMessage(command: String?, payload: String?) {
        if (payload != null) {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("command", command)
                jsonObject.put("payload", JSONObject(payload))
                webViewCallback.sendCommandMessage(jsonObject.toString())
            } catch (e: Exception) {
                error(e)
            }
        }
    }

    /**
     * Same envelope as the string overload, but the JSONObject is put in as it is and the envelope
     * object is passed to the bridge without serialising.
     */
    override fun sendCommandMessage(command: String?, jsonObject: JSONObject?) {
        if (jsonObject == null) return
        try {
            val payload = JSONObject()
            payload.put("command", command)
            payload.put("payload", jsonObject)
            webViewCallback.sendCommandMessage(payload)
        } catch (e: Exception) {
            error(e)
        }
    }

    /**
     * Unmuting also asks the view to regain audio, while muting only silences the player.
     */
    override fun setVideoMute(isMuted: Boolean) {
        this.view.mute(isMuted)
        if (!isMuted) this.view.gainAudio()
    }

    override fun setPlaybackSpeed(rate: Float) {
        this.view.setPlaybackSpeed(rate)
    }

    /**
     * Removing first ensures the observer is added once, even when this is called again for the
     * same owner.
     */
    fun setLifecycleObserver(owner: LifecycleOwner) {
        owner.lifecycle.removeObserver(observer)
        owner.lifecycle.addObserver(observer)
    }

}
