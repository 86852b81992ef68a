/*
 * Hosts a live-stream player that shows either a WebRTC view or an ExoPlayer-based HLS view in one
 * activity and routes audio to match. Campaign metadata from the shared view model picks the
 * player type, sets the retry count and RTC config, and supplies the stream URL. The
 * playerViewListener object is how the base activity drives playback; most of its calls check
 * playerType and go to only one of the two views. While WebRTC is active, a coroutine keeps
 * reapplying speaker routing, and each stats sample is packed into nested data classes and sent to
 * the view model as JSON. Switching to HLS or destroying the activity cancels that loop and
 * restores earpiece routing.
 */
package cloud.ixmerio.sdk.webrtc

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.view.View
import android.widget.ImageView

import androidx.annotation.Keep
import androidx.lifecycle.lifecycleScope

import cloud.ixmerio.sdk.IxmeRioBasePlayer
import cloud.ixmerio.sdk.IxmeRioBasePlayerActivity
import cloud.ixmerio.sdk.IxmeRioPlayerListener
import cloud.ixmerio.sdk.IxmeRioPlayerMode
import cloud.ixmerio.sdk.IxmeRioBasePlayerViewModelListener
import cloud.ixmerio.sdk.common.IxmeRioResizeMode
import cloud.ixmerio.sdk.common.extension.observeForStatic
import cloud.ixmerio.sdk.common.view.IxmeRioCommonProgressBar
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveOrientation
import cloud.ixmerio.sdk.ui.IxmeRioPlayerBackgroundWebView
import cloud.ixmerio.sdk.ui.IxmeRioPlayerWebView

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import kotlin.math.min

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IxmeRioWebRTCPlayerActivity : IxmeRioBasePlayerActivity(), IxmeRioBasePlayerViewModelListener {
    private val rtcViewModel: IxmeRioWebRTCPlayerViewModel by lazy(RtcViewModelProvider(this))

    override fun getLayoutResource(): Int = R.layout.activity_webrtc_player_ixmerio

    /**
     * These getters call findViewById on every access, unlike the lazily cached player views
     * below.
     */
    override val webView: IxmeRioPlayerWebView
        get() = findViewById(R.id.playerWebView)
    override val backgroundWebView: IxmeRioPlayerBackgroundWebView
        get() = findViewById(R.id.backgroundWebView)

    override val transitionImageView: ImageView
        get() = findViewById(R.id.transitionImage)

    override val progressBar: IxmeRioCommonProgressBar
        get() = findViewById(R.id.progressBar)

    override val imageProgress: ImageView
        get() = findViewById(R.id.ivProgress)

    override val errorImageView: ImageView
        get() = findViewById(R.id.errorImage)

    override val playerViewParent: View
        get() = findViewById(R.id.playerViewParent)

    /**
     * Both player views are resolved once and cached, so they must not be read before the layout
     * is set.
     */
    internal val playerView: IxmeRioExoPlayer by lazy {
        findViewById(R.id.playerNormalView)
    }
    internal val playerWebRTCView: IxmeRioWebRTCPlayerView by lazy {
        findViewById(R.id.playerWebRTCView)
    }

    /**
     * Null when the system service is missing or is not an AudioManager; both routing helpers then
     * return without doing anything.
     */
    private val audioManager: AudioManager? by lazy {
        getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    }

    /**
     * On Android 12 (S) and later, routing goes through the communication-device API, using the
     * first match in the preference order. If none of the three types is present, it falls back to
     * communication mode with speakerphone. Exceptions are swallowed, so a routing failure never
     * interrupts playback.
     */
    @Suppress("DEPRECATION")
    private fun setSpeakerMode() {
        try {
            val audioManager = audioManager ?: return

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Prefer a Bluetooth SCO device, then a USB headset, then the built-in speaker
                val speak = audioManager.availableCommunicationDevices.firstOrNull {
                    // A Bluetooth SCO device only qualifies if its product name differs from the
                    // uppercased form of that name.
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO && it.productName.toString() != it.productName.toString().uppercase()
                } ?: audioManager.availableCommunicationDevices.firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_USB_HEADSET
                } ?: audioManager.availableCommunicationDevices.firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                } ?: run {
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    audioManager.isSpeakerphoneOn = true
                    return
                }
                audioManager.setCommunicationDevice(speak)
            } else {
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                audioManager.isSpeakerphoneOn = true
            }
        } catch (_: Exception) {

        }
    }

    /**
     * Undoes setSpeakerMode: on S and later it clears the chosen communication device, and on
     * older versions it restores normal mode with speakerphone off.
     */
    @Suppress("DEPRECATION")
    private fun setEarpieceMode() {
        try {
            val audioManager = audioManager ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            } else {
                audioManager.mode = AudioManager.MODE_NORMAL
                audioManager.isSpeakerphoneOn = false
            }
        } catch (_: Exception) {

        }
    }

    /**
     * Routing is reapplied on every resume to match the current player type.
     */
    override fun onResume() {
        super.onResume()
        if (playerType == IxmeRioWebRTCPlayerType.WEBRTC) {
            setSpeakerMode()
        } else {
            setEarpieceMode()
        }
    }

    /**
     * The repeating speaker job is cancelled before the reset, so it cannot switch the speaker
     * back on afterwards.
     */
    override fun onDestroy() {
        super.onDestroy()
        rtcSpeakerJob?.cancel()
        setEarpieceMode()
    }

    /**
     * Switches visibility, then records the new type. INVISIBLE rather than GONE keeps the hidden
     * view laid out. Any earlier speaker job is always cancelled first, so at most one loop runs
     * at a time.
     */
    @SuppressLint("MissingPermission")
    internal fun togglePlayerType(playerType: IxmeRioWebRTCPlayerType) {
        if (playerType == IxmeRioWebRTCPlayerType.WEBRTC) {
            playerWebRTCView.visibility = View.VISIBLE
            playerView.visibility = View.INVISIBLE
            rtcSpeakerJob?.cancel()
            // Keep re-applying speaker routing while the WebRTC player is active
            rtcSpeakerJob = lifecycleScope.launch {
                // Repeat count times the 500 ms delay lasts for years, so in practice the loop
                // runs until it is cancelled or lifecycleScope ends. Speaker mode is only set once
                // the WebRTC view reports isInit.
                repeat(Int.MAX_VALUE) {
                    if (playerWebRTCView.isInit) {
                        setSpeakerMode()
                    }
                    delay(500)
                }
            }
        } else {
            playerWebRTCView.visibility = View.INVISIBLE
            playerView.visibility = View.VISIBLE
            rtcSpeakerJob?.cancel()
            setEarpieceMode()
        }
        // Every other method reads the type through playerType, so it changes only after the views
        // have been switched.
        _playerType = playerType
    }


    /**
     * The bridge through which the base activity controls playback. Queries and HLS-only
     * operations return early or return 0 while WebRTC is active.
     */
    override val playerViewListener: IxmeRioPlayerListener = object : IxmeRioPlayerListener {

        override fun getCurrentPlayerView(): View =
            if (playerType == IxmeRioWebRTCPlayerType.WEBRTC) playerWebRTCView else playerView

        override fun onCreate() {
            playerView.setOnAudioFocusChangeListener(AudioFocusChangeListener(this@IxmeRioWebRTCPlayerActivity))
            playerWebRTCView.onPlayerStateListener = PlayerStateListener(this@IxmeRioWebRTCPlayerActivity)
            // Switch to another closet after every rtcStreamingRetryCount retries
            playerWebRTCView.retryLiveData.observe(this@IxmeRioWebRTCPlayerActivity) {
                // With the default count of 5, retry values 4, 9, 14 and so on request a closet
                // change. The inner it is the discovery URL, and nothing happens when that URL is
                // null.
                if (it % rtcStreamingRetryCount == (rtcStreamingRetryCount - 1)) viewModel.rtcDiscoveryUrl?.let {
                    rtcViewModel.changeWebrtcCloset(it)
                }
            }
            playerWebRTCView.errorLiveData.observe(this@IxmeRioWebRTCPlayerActivity) {
                // The error map always carries the current signaling URL; a reason is added only
                // for a non-null error.
                viewModel.onVideoError(
                    buildMap {
                        put("rtcSignalingUrl", playerWebRTCView.getCurrentUrl())
                        it?.let {
                            put("reason", it.toString())
                        }
                    }
                )
            }
            playerWebRTCView.iceCandidateLiveData.observe(this@IxmeRioWebRTCPlayerActivity) {
                // Every ICE candidate event reapplies the volume, 0 when muted and 1 otherwise, so
                // the mute state holds on the new connection.
                playerWebRTCView.setVolume(if (this@IxmeRioWebRTCPlayerActivity.isMuted()) 0f else 1f)
            }
            playerWebRTCView.onRendererEvents = RendererEventsListener(this@IxmeRioWebRTCPlayerActivity)
            playerWebRTCView.statsLiveData.observe(this@IxmeRioWebRTCPlayerActivity) {
                try {
                    // While no session start time is set, stats are not reported and the one-shot
                    // speaker switch is re-armed.
                    if (sessionStartedAtForRTC <= 0) {
                        canSpeakerMode = true
                        return@observe
                    }

                    it.videoBps?.let { videoBps ->
                        if (canSpeakerMode && videoBps > 0L) {
                            canSpeakerMode = false
                            setSpeakerMode()
                            playerWebRTCView.initVolume(IxmeRioBasePlayer.isMuteWhenPlayStart())
                        }
                    }

                    val rtcSignalingUrl = playerWebRTCView.getCurrentUrl() ?: ""
                    val sessionStartedAt = sessionStartedAtForRTC
                    // The smaller dimension is formatted with the resource string; for example,
                    // 1280 by 720 passes 720.
                    val resolution = getString(R.string.ixmerio_webrtc_resolution_unit, min(videoWidthForRTC, videoHeightForRTC))
                    val candidatePair = CandidatePair(it.availableIncomingBitrate, it.currentRoundTripTime)
                    // Arguments are positional, so the stats fps value goes into framesPerSecond.
                    val inboundRtp = InboundRtp(
                        it.bytesReceived, it.framesDecoded, it.framesDropped, it.fps, it.freezeCount, it.jitter, it.jitterBufferDelay, it.packetsLost, it.packetsReceived, it.totalFreezesDuration, it.totalInterFrameDelay.toString(), it.totalPausesDuration
                    )
                    val remoteCandidate = RemoteCandidate(it.candidateType, it.protocol)
                    val localCandidate = LocalCandidate(it.networkType)
                    val bytesReceived = it.bytesReceived
                    val jitter = it.jitter
                    val packetsLost = it.packetsLost
                    val packetsReceived = it.packetsReceived
                    val timestamp = it.timestamp

                    val rtcData = RTCStatusData(
                        localCandidate, remoteCandidate, candidatePair, inboundRtp, bytesReceived, jitter, packetsLost, packetsReceived, resolution, rtcSignalingUrl, sessionStartedAt, timestamp
                    )
                    // Gson writes the nested objects under the hyphenated keys from
                    // @SerializedName, such as "inbound-rtp". Any exception in building the report
                    // is swallowed, so that sample is dropped.
                    viewModel.sendRTCMetadataUpdated(Gson().toJson(rtcData))
                } catch (_: Exception) {

                }
            }

            IxmeRioBasePlayer.setFullModeLiveData.observeForStatic(this@IxmeRioWebRTCPlayerActivity) {
                // Status is set to Full before the launch, so further emissions do not start more
                // activities. The new instance is started in a new task with the enterFull extra.
                if (IxmeRioBasePlayer.status != IxmeRioPlayerMode.Full) {
                    IxmeRioBasePlayer.status = IxmeRioPlayerMode.Full
                    startActivity(Intent(this@IxmeRioWebRTCPlayerActivity, IxmeRioWebRTCPlayerActivity::class.java).apply {
                        flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        putExtra("enterFull", true)
                    })
                }
            }

            viewModel.campaignMetaDataSuccessLiveData.observe(this@IxmeRioWebRTCPlayerActivity) {
                // The metadata value replaces the default retry count, which changes the modulo in
                // the retry observer.
                it.sdkPlayingSettings?.androidSignalingMaxRetryCount?.let {
                    rtcStreamingRetryCount = it.toInt()
                }
                playerWebRTCView.setRTCConfig(it.sdkPlayingSettings)
                viewModel.copyEgressProtocols(it.egressProtocols ?: emptyList())
                togglePlayerType(if (it.isWebRTC) IxmeRioWebRTCPlayerType.WEBRTC else IxmeRioWebRTCPlayerType.HLS)
                // A landscape-orientation response stops after the player type has been toggled,
                // without changing any stream URL.
                if (it.orientation == IxmeRioPlayerLiveOrientation.LANDSCAPE) return@observe
                if (playerType == IxmeRioWebRTCPlayerType.WEBRTC) {
                    // A signaling URL takes precedence, and the discovery URL is used only when it
                    // is null. Each setter is called only when the value differs from the view
                    // model's current one.
                    it.rtcSignalingUrl?.let { url ->
                        if (url != viewModel.rtcSignalingUrl) viewModel.setRtcSignalingUrl(url)
                    } ?: it.rtcDiscoveryUrl?.let { url ->
                        if (url != viewModel.rtcDiscoveryUrl) viewModel.setRtcDiscoveryUrl(url)
                    }
                } else {
                    // An HLS URL is applied only when it is non-empty and differs from the current
                    // one.
                    if ((it.liveUrl ?: "").isNotEmpty() && it.liveUrl != viewModel.liveStreamUrl) {
                        viewModel.setLiveStreamUrl(it.liveUrl ?: "")
                    }
                }
            }
            viewModel.campaignMetaDataFailedLiveData.observe(this@IxmeRioWebRTCPlayerActivity) {
                // Any metadata failure falls back to the HLS player.
                togglePlayerType(IxmeRioWebRTCPlayerType.HLS)
            }
            rtcViewModel.playWebrtcClosetLiveData.observe(this@IxmeRioWebRTCPlayerActivity) {
                if (playerType == IxmeRioWebRTCPlayerType.WEBRTC) {
                    // Playing is skipped when the resolved URL is already the current one, so the
                    // same stream is not restarted.
                    if (playerWebRTCView.getCurrentUrl() != it) {
                        playerWebRTCView.playVideo(it)
                    }
                }
            }
            rtcViewModel.changeWebrtcClosetLiveData.observe(this@IxmeRioWebRTCPlayerActivity) {
                if (playerType == IxmeRioWebRTCPlayerType.WEBRTC) playerWebRTCView.changeCurrentUrl(it)
            }
        }
        override fun onDestroy() {
        }

        override fun setVolume(volume: Float) {
            if (playerType == IxmeRioWebRTCPlayerType.WEBRTC) playerWebRTCView.setVolume(volume)
            else playerView.setVolume(volume)
        }

        override fun setResizeMode(resize: IxmeRioExoPlayer.ResizeMode) {
            // FIT maps to FIT, and every other mode maps to CENTER_CROP. Both views receive the
            // mode whichever one is active.
            playerWebRTCView.setResizeMode(if (resize == IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT) IxmeRioResizeMode.FIT else IxmeRioResizeMode.CENTER_CROP)
            playerView.setResizeMode(resize)
        }

        override fun isPlaying(): Boolean {
            return if (playerType == IxmeRioWebRTCPlayerType.WEBRTC) playerWebRTCView.isPlaying
            else playerView.isPlaying()
        }

        override fun initializePlayer(
            isCached: Boolean,
            handleAudioFocus: Boolean,
            minDurationForQualityIncreaseMs: Int,
            maxDurationForQualityDecreaseMs: Int,
            minDurationToRetainAfterDiscardMs: Int,
            bandwidthFraction: Float,
            bufferedFractionToLiveEdgeForQualityIncrease: Float,
            minBufferMs: Int,
            maxBufferMs: Int,
            bufferForPlaybackMs: Int,
            bufferForPlaybackAfterRebufferMs: Int
        ) {
            // Only the HLS player needs initialization here.
            if (playerType == IxmeRioWebRTCPlayerType.WEBRTC) return
            playerView.initializePlayer(isCached, handleAudioFocus, minDurationForQualityIncreaseMs, maxDurationForQualityDecreaseMs, minDurationToRetainAfterDiscardMs, bandwidthFraction, bufferedFractionToLiveEdgeForQualityIncrease, minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs)
            playerView.addListener(PlaybackListener(this@IxmeRioWebRTCPlayerActivity))
            playerView.ixmeRioExoEventListener = IxmeRioExoPlayer.IxmeRioExoEventListener {
                // A 404 hides the player view only while the duration is negative. Any code
                // outside 200..299 is also reported together with the live URL.
                if (it == 404 && playerView.getDuration() < 0L) {
                    hidePlayerView()
                }
                if (it !in 200 until 300) viewModel.onVideoError(
                    buildMap {
                        put("liveUrl", viewModel.liveStreamUrl)
                        put("reason", it.toString())
                    }
                )
            }
        }

        override fun seekTo(positionMs: Long) {
            if (playerType == IxmeRioWebRTCPlayerType.WEBRTC) return
            playerView.seekTo(positionMs)
        }

        override fun togglePlayerType(isWebRTC: Boolean) {
            // Forwards to the activity's Boolean overload, which maps true to WEBRTC and false to
            // HLS.
            this@IxmeRioWebRTCPlayerActivity.togglePlayerType(isWebRTC)
        }

        override fun onChangedResolution(resolution: String) {
            this@IxmeRioWebRTCPlayerActivity.onChangedResolution(resolution)
        }

        override fun prepareHlsVideo(url: String) {
            // Prepare requests for the inactive player type are ignored.
            if (playerType == IxmeRioWebRTCPlayerType.HLS) {
                playerView.prepareVideo(url)
            }
        }

        override fun prepareRtcDiscoveryVideo(url: String) {
            if (playerType == IxmeRioWebRTCPlayerType.WEBRTC) {
                // The discovery URL goes through rtcViewModel, which resolves it to a closet whose
                // URL arrives in playWebrtcClosetLiveData.
                rtcViewModel.playWebrtcCloset(url)
            }
        }

        override fun prepareRtcSignalingVideo(url: String) {
            if (playerType == IxmeRioWebRTCPlayerType.WEBRTC) {
                playerWebRTCView.playVideo(url)
            }
        }

        // Play, stop, pause and release go to both views regardless of type; pausing stops the
        // WebRTC view and pauses the HLS player.
        override fun playVideo() {
            playerWebRTCView.resumeVideo()
            playerView.playVideo()
        }

        override fun stopVideo() {
            playerWebRTCView.stopVideo()
            playerView.stopVideo()
        }

        override fun pauseVideo() {
            playerWebRTCView.stopVideo()
            playerView.pauseVideo()
        }

        override fun releaseVideo() {
            playerWebRTCView.releaseVideo()
            playerView.releasePlayer()
        }

        override fun getDuration(): Long {
            // WebRTC reports zero for both duration and position.
            if (playerType == IxmeRioWebRTCPlayerType.WEBRTC) return 0L
            return playerView.getDuration()
        }

        override fun getCurrentPosition(): Long {
            if (playerType == IxmeRioWebRTCPlayerType.WEBRTC) return 0L
            return playerView.getCurrentPosition()
        }

        override fun setPlaybackSpeed(speed: Float) {
            if (playerType == IxmeRioWebRTCPlayerType.WEBRTC) return
            playerView.setPlaybackSpeed(speed)
        }

        override fun setDeviceMuted(isDeviceMuted: Boolean) {
            if (playerType == IxmeRioWebRTCPlayerType.WEBRTC) return
            playerView.setDeviceMuted(isDeviceMuted)
        }

        override fun gainAudio() {
            if (playerType == IxmeRioWebRTCPlayerType.WEBRTC) return
            playerView.gainAudio()
        }

        override fun releaseAudio() {
            if (playerType == IxmeRioWebRTCPlayerType.WEBRTC) return
            playerView.releaseAudio()
        }

        // Reports the initialization state of whichever player type is active.
        override fun isInitPlayer(): Boolean {
            return if (playerType == IxmeRioWebRTCPlayerType.WEBRTC) playerWebRTCView.isInitPlayer
            else playerView.isInitPlayer()
        }

    }

    /**
     * Starts as WEBRTC until metadata or a toggle says otherwise.
     */
    private var _playerType: IxmeRioWebRTCPlayerType = IxmeRioWebRTCPlayerType.WEBRTC
    private val playerType: IxmeRioWebRTCPlayerType
        get() = _playerType
    /**
     * Stats reports are skipped while this is zero or negative. Width and height are combined
     * through min for the reported resolution.
     */
    internal var sessionStartedAtForRTC: Long = 0L
    internal var videoWidthForRTC: Int = 0
    internal var videoHeightForRTC: Int = 0

    private var rtcSpeakerJob: Job? = null

    /**
     * Ensures the speaker switch in the stats observer fires at most once per session start.
     */
    private var canSpeakerMode: Boolean = true

    /**
     * Number of retries per closet change; defaults to 5 and is replaced by
     * androidSignalingMaxRetryCount from metadata.
     */
    private var rtcStreamingRetryCount: Int = 5

    override fun onChangedResolution(resolution: String) {
        playerWebRTCView.changeResolution(resolution)
    }

    /**
     * The WebRTC view is muted directly, then the base class handles the mute for the other path.
     */
    override fun mute(isMuted: Boolean) {
        playerWebRTCView.mute(isMuted)
        super.mute(isMuted)
    }

    override fun togglePlayerType(isWebRTC: Boolean) {
        togglePlayerType(if (isWebRTC) IxmeRioWebRTCPlayerType.WEBRTC else IxmeRioWebRTCPlayerType.HLS)
    }

    @Keep
    private data class RTCStatusData(
        @SerializedName("local-candidate") val localCandidate: LocalCandidate,
        @SerializedName("remote-candidate") val remoteCandidate: RemoteCandidate,
        @SerializedName("candidate-pair") val candidatePair: CandidatePair,
        @SerializedName("inbound-rtp") val inboundRtp: InboundRtp,
        val bytesReceived: Long?,
        val jitter: Double?,
        val packetsLost: Long?,
        val packetsReceived: Long?,
        val resolution: String?,
        val rtcSignalingUrl: String?,
        val sessionStartedAt: Long?,
        val timestamp: Long?
    )

    @Keep
    private data class LocalCandidate(
        val networkType: String?
    )
    @Keep
    private data class RemoteCandidate(
        val candidateType: String?,
        val protocol: String?
    )
    @Keep
    private data class CandidatePair(
        val availableIncomingBitrate: Long?,
        val currentRoundTripTime: Double?
    )
    @Keep
    private data class InboundRtp(
        val bytesReceived: Long? = null,
        val framesDecoded: Long? = null,
        val framesDropped: Long? = null,
        val framesPerSecond: Double? = null,
        val freezeCount: Long? = null,
        val jitter: Double? = null,
        val jitterBufferDelay: Double? = null,
        val packetsLost: Long? = null,
        val packetsReceived: Long? = null,
        val totalFreezesDuration: Double? = null,
        val totalInterFrameDelay: String? = null,
        val totalPausesDuration: Double? = null
    )

    /**
     * Builds the launch intent for this activity and lets the base class add the web view URL and
     * session id.
     */
    companion object {
        @JvmStatic
        fun intent(
            context: Context,
            webViewUrl: String,
            ixmerioSessionId: String
        ): Intent {
            return IxmeRioBasePlayerActivity.intent(Intent(context, IxmeRioWebRTCPlayerActivity::class.java), webViewUrl, ixmerioSessionId)
        }
    }

}
