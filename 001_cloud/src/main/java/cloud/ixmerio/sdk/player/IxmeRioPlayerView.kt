/*
 * Plays a live stream in one of two stacked child views, an ExoPlayer-based view for HLS and a
 * WebRTC view, picked by campaign metadata fetched from the network. When the player becomes
 * active, it fetches the metadata. The success observer then configures the WebRTC view, swaps
 * which child is visible and hands over the stream URL, while a failed fetch shows the HLS view.
 * The LiveData observers are registered with observeForever from playerViewListener.onCreate,
 * which runs through onPlayerAttachedToWindow in init, and they are removed in onDestroy when the
 * view detaches. Audio is routed to a communication device or the speaker for WebRTC and back to
 * normal output otherwise, driven by lifecycle events, a polling job and the first stats sample
 * with video bitrate. WebRTC stats are serialized with Gson into the nested private data classes
 * and passed to webView.
 */
package cloud.ixmerio.sdk.player

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.annotation.Keep
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import cloud.ixmerio.sdk.IxmeRioBasePlayerView
import cloud.ixmerio.sdk.IxmeRioPlayerListener
import cloud.ixmerio.sdk.IxmeRioPlayerOnPictureInPictureModeChangedListener
import cloud.ixmerio.sdk.IxmeRioPlayerOnScrollEnabledListener
import cloud.ixmerio.sdk.common.IxmeRioResizeMode
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.view.IxmeRioCommonProgressBar
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.IxmeRioNetworkPlayerService
import cloud.ixmerio.sdk.network.IxmeRioNetworkPlayerServiceImpl
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveOrientation
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveResponse
import cloud.ixmerio.sdk.ui.IxmeRioPlayerBackgroundImageView
import cloud.ixmerio.sdk.webrtc.R
import cloud.ixmerio.sdk.webrtc.IxmeRioWebRTCPlayerType
import cloud.ixmerio.sdk.webrtc.IxmeRioWebRTCPlayerType.HLS
import cloud.ixmerio.sdk.webrtc.IxmeRioWebRTCPlayerType.WEBRTC
import cloud.ixmerio.sdk.webrtc.IxmeRioWebRTCPlayerView
import cloud.ixmerio.sdk.webrtc.IxmeRioWebRTCStatusData
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IxmeRioPlayerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : IxmeRioBasePlayerView(context, attrs, defStyleAttr) {
    /**
     * On ON_RESUME with a WebRTC stream the audio goes to the speaker and the handler returns.
     * ON_RESUME with HLS and ON_DESTROY both fall through to setEarpieceMode. Any other event
     * leaves audio routing alone.
     */
    private val lifecycleObserver = LifecycleEventObserver { source, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                if (playerType == WEBRTC) {
                    this.setSpeakerMode()
                    return@LifecycleEventObserver
                }
            }

            Lifecycle.Event.ON_DESTROY -> Unit
            else -> return@LifecycleEventObserver
        }

        this.setEarpieceMode()
    }

    /**
     * The layout is inflated with this view as root, so the first access to any of the child
     * properties below triggers inflation.
     */
    private val view: View by lazy { LayoutInflater.from(context).inflate(R.layout.ixmerio_player_view, this) }
    override val webViewParent: ViewGroup by lazy { view.findViewById(R.id.verticalPlayerWebViewParent) }
    override val backgroundImageView: IxmeRioPlayerBackgroundImageView by lazy { view.findViewById(R.id.verticalPlayerBackgroundImageView) }
    override val playerViewParent: ViewGroup by lazy { view.findViewById(R.id.verticalPlayerViewParent) }
    override val progressBar:IxmeRioCommonProgressBar by lazy { view.findViewById(R.id.verticalPlayerProgressBar) }
    override val errorImageView: ImageView by lazy { view.findViewById(R.id.verticalPlayerErrorImage) }
    internal val playerView: IxmeRioExoPlayer  by lazy { view.findViewById(R.id.verticalPlayerNormalView) }
    internal val playerWebRTCView: IxmeRioWebRTCPlayerView by lazy { view.findViewById(R.id.verticalPlayerWebRTCView) }

    /**
     * Default no-op listeners; callers replace them through the overridden vars.
     */
    override var onScrollEnabledListener: IxmeRioPlayerOnScrollEnabledListener = IxmeRioPlayerOnScrollEnabledListener {

    }

    override var onPictureInPictureModeChangedListener: IxmeRioPlayerOnPictureInPictureModeChangedListener = IxmeRioPlayerOnPictureInPictureModeChangedListener { isPictureInPictureMode, config ->

    }

    /**
     * A value of zero or less means no RTC session: statsObserver then skips reporting and re-arms
     * canSpeakerMode.
     */
    internal var sessionStartedAtForRTC: Long = 0L
    /**
     * Only the smaller of the two dimensions is reported as the resolution, so 1080x1920 and
     * 1920x1080 both report 1080.
     */
    internal var videoWidthForRTC :Int = 0
    internal var videoHeightForRTC :Int = 0

    /**
     * Holds the coroutine for WebRTC retry or discovery work. It is cancelled when activation
     * changes and on detach.
     */
    private var closetJob: Job? = null
    /**
     * Holds the metadata request. It is cancelled when the player deactivates and on detach.
     */
    private var campaignJob: Job? = null

    /**
     * Holds the 500 ms loop that re-applies speaker mode while WebRTC is shown.
     */
    private var rtcSpeakerJob: Job? = null

    /**
     * Internal so code outside this class can post a signaling URL, which playWebrtcClosetObserver
     * plays when the URL differs from the current one.
     */
    internal val _playWebrtcClosetLiveData: MutableLiveData<String> = MutableLiveData()
    private val playWebrtcClosetLiveData: MutableLiveData<String>
        get() = _playWebrtcClosetLiveData
    /**
     * Observed by changeWebrtcClosetObserver, which switches the WebRTC view to the posted URL
     * without the equality check.
     */
    private val changeWebrtcClosetLiveData: MutableLiveData<String> = MutableLiveData()

    /**
     * Mutable backing fields stay private, and observers attach to the read-only LiveData views.
     */
    private val _campaignMetaDataSuccessLiveData: MutableLiveData<IxmeRioPlayerLiveResponse> = MutableLiveData()
    private val campaignMetaDataSuccessLiveData: LiveData<IxmeRioPlayerLiveResponse> = _campaignMetaDataSuccessLiveData
    private val _campaignMetaDataFailedLiveData: MutableLiveData<Boolean> = MutableLiveData()
    private val campaignMetaDataFailedLiveData: LiveData<Boolean> = _campaignMetaDataFailedLiveData

    internal var errorBitmapJob : Job? = null

    /**
     * Retries are launched only on the last attempt of each cycle. With rtcStreamingRetryCount 5,
     * counts 4, 9 and 14 trigger retryWebrtcCloset, and counts 0 to 3 do not. The count must be
     * nonzero for the modulo.
     */
    private val retryObserver: Observer<Int> = Observer<Int> { retryCount ->
        if (retryCount % rtcStreamingRetryCount == rtcStreamingRetryCount - 1) {
            closetJob = lifecycleScope.launch {
                this@IxmeRioPlayerView.retryWebrtcCloset()
            }
        }
    }

    /**
     * Reports the current signaling URL, plus a "reason" entry only when a reason code was posted.
     * A null reason yields a map with just the URL.
     */
    private val errorObserver: Observer<Int> = Observer<Int> { reason ->
        webView?.onVideoError(mapOf("rtcSignalingUrl" to playerWebRTCView.getCurrentUrl())+
                (reason?.let { mapOf("reason" to it.toString()) } ?: emptyMap())
        )
    }

    /**
     * Re-applies the mute state each time the ICE candidate LiveData emits: 0 when muted, full
     * volume otherwise.
     */
    private val iceCandidateObserver: Observer<Boolean> = Observer<Boolean> {
        playerWebRTCView.setVolume(when(this.isMuted) {
            true -> 0f
            else -> 1f
        })
    }

    /**
     * Latches so that speaker routing and initVolume run once per session, when video bytes first
     * flow. It is reset when no session is running and in initPlayerView.
     */
    private val canSpeakerMode = AtomicBoolean(true)

    private val statsObserver : Observer<IxmeRioWebRTCStatusData> = Observer<IxmeRioWebRTCStatusData> {
        try {
            if (sessionStartedAtForRTC <= 0L) {
                canSpeakerMode.set(true)
                return@Observer
            }
            // A null videoBps counts as 0, so the speaker switch waits for a sample that actually
            // carries video.
            if((it.videoBps?.toLong() ?: 0L) > 0 && canSpeakerMode.get()) {
                canSpeakerMode.set(false)
                this.setSpeakerMode()
                playerWebRTCView.initVolume()
            }

            // The string template turns a null totalInterFrameDelay into the text "null". The
            // resolution comes from a string resource applied to the smaller video dimension. Any
            // exception while building or sending the JSON is swallowed, so a bad stats sample
            // does not escape the observer.
            webView?.onRTCMetadataUpdated(
                Gson().toJson(
                    RTCStatusData(
                    candidatePair = CandidatePair(it.availableIncomingBitrate, it.currentRoundTripTime),
                    inboundRtp = InboundRtp(it.bytesReceived, it.framesDecoded, it.framesDropped, it.fps, it.freezeCount, it.jitter, it.jitterBufferDelay, it.packetsLost, it.packetsReceived, it.totalFreezesDuration, "${it.totalInterFrameDelay}", it.totalPausesDuration),
                    remoteCandidate = RemoteCandidate(
                        candidateType = it.candidateType.orEmpty(),
                        protocol = it.protocol.orEmpty()
                    ),
                    localCandidate = LocalCandidate(networkType = it.networkType.orEmpty()),
                    rtcSignalingUrl = playerWebRTCView.getCurrentUrl().orEmpty(),
                    resolution = context.getString(
                        R.string.ixmerio_webrtc_resolution_unit,
                        minOf(videoWidthForRTC,videoHeightForRTC)
                    ),
                    bytesReceived = it.bytesReceived,
                    jitter = it.jitter,
                    packetsLost = it.packetsLost,
                    packetsReceived = it.packetsReceived,
                    sessionStartedAt = sessionStartedAtForRTC,
                    timestamp = it.timestamp
                )
                )
            )
        } catch (ignored:Exception) {
        }
    }

    /**
     * The order matters. The RTC config and retry count are applied before the type switch, and
     * the visible child and aspect ratio are set even for landscape streams. The stream URL is
     * assigned only afterwards.
     */
    private val campaignMetaDataSuccessObserver: Observer<IxmeRioPlayerLiveResponse> = Observer<IxmeRioPlayerLiveResponse> {
        playerWebRTCView.setRTCConfig(it.sdkPlayingSettings)
        it.sdkPlayingSettings?.androidSignalingMaxRetryCount?.let {
            // For example, a value of 3 makes retryObserver fire at retry counts 2, 5 and 8.
            rtcStreamingRetryCount = it.toInt()
        }
        copyEgressProtocols(it.egressProtocols.orEmpty())

        togglePlayerType(when (it.isWebRTC) {
            true -> WEBRTC
            false -> HLS
        })

        setVideoAspectRatio(it.videoAspectRatio)

        // Landscape streams stop here, after visibility and aspect ratio are set, so no URL is
        // handed over by this observer.
        if (it.orientation == IxmeRioPlayerLiveOrientation.LANDSCAPE) return@Observer

        // A signaling URL takes precedence over a discovery URL. Each is set only when it differs
        // from the current one, so repeated metadata does not restart playback. With neither URL
        // present, nothing is set.
        when (it.isWebRTC) {
            true -> {
                if(it.rtcSignalingUrl != null) {
                    if (it.rtcSignalingUrl!=rtcSignalingUrl) {
                        setRtcSignalingUrl(it.rtcSignalingUrl)
                    }
                } else if (it.rtcDiscoveryUrl !=null) {
                    if (it.rtcDiscoveryUrl != rtcDiscoveryUrl) {
                        setRtcDiscoveryUrl(it.rtcDiscoveryUrl)
                    }
                }
            }
            false -> {
                // Null, empty or unchanged HLS URLs are ignored.
                it.liveUrl?.let { liveUrl ->
                    if (liveUrl.isNotEmpty() && liveUrl != liveStreamUrl) {
                        setLiveStreamUrl(liveUrl)
                    }
                }
            }
        }
    }
    /**
     * A failed metadata fetch shows the HLS view and restores normal audio output.
     */
    private val campaignMetaDataFailedObserver: Observer<Boolean> = Observer<Boolean> {
        togglePlayerType(HLS)
    }


    /**
     * Plays only in WebRTC mode, and skips a URL that is already playing to avoid restarting the
     * connection.
     */
    private val playWebrtcClosetObserver: Observer<String> = Observer<String> {
        if (this.playerType == WEBRTC) {
            if (playerWebRTCView.getCurrentUrl()==it) {
                return@Observer
            }
            playerWebRTCView.playVideo(it)
        }
    }

    private val changeWebrtcClosetObserver: Observer<String> = Observer<String> {
        if (this.playerType == WEBRTC) {
            playerWebRTCView.changeCurrentUrl(it)
        }
    }

    /**
     * Each activation change first cancels the retry and speaker jobs and resets the view.
     * Activation then refetches metadata, starts WebRTC stats and releases any already initialized
     * player before the new source arrives. Deactivation stops the fetch and all WebRTC activity
     * and releases both players.
     */
    private val isPlayerActiveObserver: Observer<Boolean> = Observer<Boolean> {
        closetJob?.cancel()
        rtcSpeakerJob?.cancel()

        this.initPlayerView()
        when (it) {
            true -> {
                getCampaignMetaData(getAccessKey(), campaignKey)
                playerWebRTCView.setActivated()
                playerWebRTCView.startStats()
                if (playerViewListener.isInitPlayer()) {
                    playerViewListener.releaseVideo()
                }
                this.setResizeMode()
            }
            false -> {
                campaignJob?.cancel()
                playerWebRTCView.setDeactivated()
                playerWebRTCView.cancelStats()
                playerWebRTCView.cancelRetry()
                playerViewListener.releaseVideo()
            }
        }
    }

    /**
     * Mirrors the web-side active state onto webView.
     */
    private val isWebActiveObserver: Observer<Boolean> = Observer<Boolean> {
        when (it) {
            true -> webView?.playerActivate()
            false -> webView?.playerDeactivate()
        }
    }

    internal val playerService: IxmeRioNetworkPlayerService = IxmeRioNetworkPlayerServiceImpl()

    /**
     * If either key is null, the request is skipped silently and neither LiveData emits.
     * Cancellation is rethrown so that a cancelled job does not count as a failure.
     */
    private fun getCampaignMetaData(accessKey: String?, campaignKey: String?) {
        if (accessKey == null) return
        if (campaignKey == null) return
        campaignJob = lifecycleScope.launch {
            try {

                val ret = playerService.live(accessKey = accessKey, campaignKey = campaignKey)
                _campaignMetaDataSuccessLiveData.value = ret
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception:Exception) {
                // Any other exception from the request is reported as a failure, which switches playback
                // to HLS.
                _campaignMetaDataFailedLiveData.value = true
                exception.errorIxmeRioLog()
            }
        }
    }

    /**
     * Null when the service is not available. Both audio-routing methods then return without doing
     * anything.
     */
    private val audioManager by lazy { context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager }

    /**
     * Only swaps which child is visible and how audio is routed. The playerType getter still reads
     * configMetaData, so it can differ from the view shown here.
     */
    @SuppressLint("MissingPermission")
    private fun togglePlayerType(playerType: IxmeRioWebRTCPlayerType) {
        if (playerType == WEBRTC) {
            playerWebRTCView.isVisible = true
            // isInvisible hides with INVISIBLE rather than GONE, so the hidden player keeps its
            // layout space.
            playerView.isInvisible = true
            rtcSpeakerJob?.cancel()


            // Re-applies speaker routing every 500 ms once the WebRTC view is initialized, until
            // the job is cancelled by a later toggle, an activation change or detach.
            // Int.MAX_VALUE iterations at 500 ms each span decades, so in practice the loop ends
            // only by cancellation.
            rtcSpeakerJob = lifecycleScope.launch {
                repeat(Int.MAX_VALUE) {
                    if (playerWebRTCView.isInit) {
                        setSpeakerMode()
                    }
                    delay(500)
                }
            }

        } else {
            playerWebRTCView.isInvisible = true
            playerView.isVisible = true
            rtcSpeakerJob?.cancel()

            setEarpieceMode()

        }
    }

    /**
     * Default retry cycle length, overridden by androidSignalingMaxRetryCount from metadata.
     */
    private var rtcStreamingRetryCount = 5

    /**
     * Routes each player call to the child matching playerType. Several calls are no-ops or return
     * 0 for WebRTC, because that stream has no seekable timeline.
     */
    override val playerViewListener: IxmeRioPlayerListener = object : IxmeRioPlayerListener {

        private fun prepareVideo() {
            playerViewParent.clearAnimation()
            playerViewParent.startAnimation(AnimationUtils.loadAnimation(context, R.anim.ixmerio_fade_in).apply {
                duration = if (!isLandscapeVideo() && !context.isTablet() && resizeMode == IxmeRioResizeMode.FIT) 600L else 300L
                startOffset = 600L
            })
        }

        override fun getCurrentPlayerView(): View {
            return when(playerType) {
                WEBRTC -> playerWebRTCView
                else -> playerView
            }
        }

        // observeForever has no lifecycle owner, so each registration here must be matched by a
        // removal in onDestroy, or the LiveData keeps the observer and this view referenced.
        override fun onCreate() {
            playerWebRTCView.onPlayerStateListener = IxmeRioPlayerViewPlayerStateListener(this@IxmeRioPlayerView)
            playerWebRTCView.onRendererEvents = IxmeRioPlayerViewRendererEvents(this@IxmeRioPlayerView)
            playerWebRTCView.retryLiveData.observeForever(retryObserver)
            playerWebRTCView.errorLiveData.observeForever(errorObserver)
            playerWebRTCView.iceCandidateLiveData.observeForever(iceCandidateObserver)
            playerWebRTCView.statsLiveData.observeForever(statsObserver)
            campaignMetaDataSuccessLiveData.observeForever(campaignMetaDataSuccessObserver)
            campaignMetaDataFailedLiveData.observeForever(campaignMetaDataFailedObserver)
            playWebrtcClosetLiveData.observeForever(playWebrtcClosetObserver)
            changeWebrtcClosetLiveData.observeForever(changeWebrtcClosetObserver)
            isPlayerActiveLiveData.observeForever(isPlayerActiveObserver)
            isWebActiveLiveData.observeForever(isWebActiveObserver)
        }

        // Removes exactly the observers added in onCreate.
        override fun onDestroy() {
            playerWebRTCView.retryLiveData.removeObserver(retryObserver)
            playerWebRTCView.errorLiveData.removeObserver(errorObserver)
            playerWebRTCView.iceCandidateLiveData.removeObserver(iceCandidateObserver)
            playerWebRTCView.statsLiveData.removeObserver(statsObserver)
            campaignMetaDataSuccessLiveData.removeObserver(campaignMetaDataSuccessObserver)
            campaignMetaDataFailedLiveData.removeObserver(campaignMetaDataFailedObserver)
            playWebrtcClosetLiveData.removeObserver(playWebrtcClosetObserver)
            changeWebrtcClosetLiveData.removeObserver(changeWebrtcClosetObserver)
            isPlayerActiveLiveData.removeObserver(isPlayerActiveObserver)
            isWebActiveLiveData.removeObserver(isWebActiveObserver)
        }

        override fun setVolume(volume: Float) {
            when (playerType) {
                WEBRTC -> playerWebRTCView.setVolume(volume)
                else -> playerView.setVolume(volume)
            }
        }

        // Every Exo resize mode other than FIT maps to CENTER_CROP for WebRTC, and the Exo view
        // gets the original mode.
        override fun setResizeMode(resize: IxmeRioExoPlayer.ResizeMode) {
            playerWebRTCView.setResizeMode(when (resize) {
                IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT -> IxmeRioResizeMode.FIT
                else -> IxmeRioResizeMode.CENTER_CROP
            })
            playerView.setResizeMode(resize)
        }

        override fun isPlaying(): Boolean {
            return when (playerType) {
                WEBRTC -> playerWebRTCView.isPlaying
                else -> playerView.isPlaying()
            }
        }

        // Does nothing for WebRTC. For HLS it initializes Exo, attaches listeners and then starts
        // the duration check.
        override fun initializePlayer(isCached: Boolean, handleAudioFocus: Boolean, minDurationForQualityIncreaseMs: Int, maxDurationForQualityDecreaseMs: Int, minDurationToRetainAfterDiscardMs: Int, bandwidthFraction: Float, bufferedFractionToLiveEdgeForQualityIncrease: Float, minBufferMs: Int, maxBufferMs: Int, bufferForPlaybackMs: Int, bufferForPlaybackAfterRebufferMs: Int) {
            if (playerType == WEBRTC) {
                return
            }
            playerView.initializePlayer(isCached, handleAudioFocus, minDurationForQualityIncreaseMs, maxDurationForQualityDecreaseMs, minDurationToRetainAfterDiscardMs, bandwidthFraction, bufferedFractionToLiveEdgeForQualityIncrease, minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs)
            playerView.addListener(ExoListener(this@IxmeRioPlayerView))
            playerView.ixmeRioExoEventListener = IxmeRioExoPlayer.IxmeRioExoEventListener {
                // A 404 while the duration is still negative (nothing loaded yet) hides the
                // player. Any code outside 200..299 is reported, so 404 both hides and reports,
                // while 500 only reports.
                if (it == 404 && playerView.getDuration() < 0) {
                    hidePlayerView()
                }

                if (it !in 200..299) {
                    webView?.onVideoError(
                        mapOf(
                            "liveUrl" to liveStreamUrl,
                            "reason" to "$it",
                        )
                    )
                }
            }

            startDurationCheck()

        }

        override fun seekTo(positionMs: Long) {
            if (playerType == WEBRTC) {
                return
            }
            playerView.seekTo(positionMs)
        }

        // Releases the WebRTC stream so that only one source is active at a time.
        override fun prepareHlsVideo(url: String) {
            if (playerType == HLS) {
                playerView.prepareVideo(url)
                playerWebRTCView.releaseVideo()
            }
        }

        // Discovery runs as a coroutine stored in closetJob, so an activation change or detach
        // cancels it.
        override fun prepareRtcDiscoveryVideo(url: String) {
            if (playerType == WEBRTC) {
                playerView.releasePlayer()
                closetJob = lifecycleScope.launch {
                    this@IxmeRioPlayerView.prepareRtcDiscoveryVideo(url)
                }
            }
        }

        // Signaling URLs start playing directly, without the discovery step.
        override fun prepareRtcSignalingVideo(url: String) {
            if (playerType == WEBRTC) {
                playerWebRTCView.playVideo(url)
                playerView.releasePlayer()
            }
        }

        // Acts on both children regardless of playerType. Pause stops WebRTC, because only the Exo
        // view has a pause call here.
        override fun playVideo() {
            (playerWebRTCView as? IxmeRioWebRTCPlayerView)?.resumeVideo()
            (playerView as? IxmeRioExoPlayer)?.playVideo()
        }

        override fun stopVideo() {
            (playerWebRTCView as? IxmeRioWebRTCPlayerView)?.stopVideo()
            (playerView as? IxmeRioExoPlayer)?.stopVideo()
        }

        override fun pauseVideo() {
            (playerWebRTCView as? IxmeRioWebRTCPlayerView)?.stopVideo()
            (playerView as? IxmeRioExoPlayer)?.pauseVideo()
        }

        override fun releaseVideo() {
            (playerWebRTCView as? IxmeRioWebRTCPlayerView)?.releaseVideo()
            (playerView as? IxmeRioExoPlayer)?.releasePlayer()
        }

        // WebRTC has no timeline, so duration and position report 0.
        override fun getDuration(): Long {
            if (playerType == WEBRTC) {
                return 0L
            }
            return playerView.getDuration()
        }

        override fun getCurrentPosition(): Long {
            if (playerType == WEBRTC) {
                return 0L
            }
            return playerView.getCurrentPosition()
        }

        override fun setPlaybackSpeed(speed: Float) {
            if (playerType == WEBRTC) {
                return
            }
            playerView.setPlaybackSpeed(speed)
        }

        override fun setDeviceMuted(isDeviceMuted: Boolean) {
            if (playerType == WEBRTC) {
                return
            }
            playerView.setDeviceMuted(isDeviceMuted)
        }

        override fun gainAudio() {
            if (playerType == WEBRTC) {
                return
            }
            playerView.gainAudio()
        }

        override fun releaseAudio() {
            if (playerType == WEBRTC) {
                return
            }
            playerView.releaseAudio()
        }

        override fun isInitPlayer(): Boolean {
            return when (playerType) {
                WEBRTC -> playerWebRTCView.isInitPlayer
                else -> playerView.isInitPlayer()
            }
        }

        // Bridges the listener's Boolean form to the typed toggle.
        override fun togglePlayerType(isWebRTC: Boolean) {
            this@IxmeRioPlayerView.togglePlayerType(when(isWebRTC) {
                true -> WEBRTC
                else -> HLS
            })
        }

        override fun onChangedResolution(resolution: String) {
            this@IxmeRioPlayerView.onChangedResolution(resolution)
        }

    }

    /**
     * Runs after every property initializer above it, so the observers and playerViewListener
     * exist before onCreate registers them.
     */
    init {
        onPlayerAttachedToWindow()
    }

    @Keep
    private data class RTCStatusData(
        @SerializedName("local-candidate")
        val localCandidate: LocalCandidate,
        @SerializedName("remote-candidate")
        val remoteCandidate: RemoteCandidate,
        @SerializedName("candidate-pair")
        val candidatePair: CandidatePair,
        @SerializedName("inbound-rtp")
        val inboundRtp: InboundRtp,
        val bytesReceived: Long? = 0,
        val jitter: Double? = 0.0,
        val packetsLost: Long? = 0,
        val packetsReceived: Long? = 0,
        val resolution: String? = null,
        val rtcSignalingUrl : String? = null,
        val sessionStartedAt: Long? = 0L,
        val timestamp: Long? = 0L
    )

    @Keep
    private data class RemoteCandidate(
        val candidateType: String? = null,
        val protocol: String? = null
    )

    @Keep
    private data class LocalCandidate(
        val networkType: String? = null
    )

    @Keep
    private data class CandidatePair(
        val availableIncomingBitrate: Long? = null,
        val currentRoundTripTime: Double? = null
    )

    /**
     * framesPerSecond is filled from the stats fps value, and totalInterFrameDelay is carried as a
     * string.
     */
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
     * Forwards a requested resolution change to the WebRTC view.
     */
    private fun onChangedResolution(resolution: String) {
        playerWebRTCView.changeResolution(resolution)
    }


    /**
     * Recomputed on every read from configMetaData. A null config or a false isWebRTC gives HLS.
     */
    val playerType: IxmeRioWebRTCPlayerType
        get() = when (configMetaData?.isWebRTC() == true) {
            true -> WEBRTC
            else -> HLS
        }

    override fun initPlayerView() {
        super.initPlayerView()
        // Resource 0 clears any error image from a previous session.
        errorImageView.setImageResource(0)
        canSpeakerMode.set(true)
        errorBitmapJob?.cancel()
    }

    /**
     * Called from init, so registration happens at construction time as well as through the base
     * class.
     */
    override fun onPlayerAttachedToWindow() {
        super.onPlayerAttachedToWindow()
        lifecycle.addObserver(lifecycleObserver)
        playerViewListener.onCreate()
    }

    override fun onPlayerDetachedFromWindow() {
        super.onPlayerDetachedFromWindow()
        // The jobs are cancelled before the observers are removed, so no running coroutine is left
        // to post into LiveData once it is unobserved.
        closetJob?.cancel()
        campaignJob?.cancel()
        rtcSpeakerJob?.cancel()
        lifecycle.removeObserver(lifecycleObserver)
        playerViewListener.onDestroy()

    }

    private fun setSpeakerMode() {
        try {
            val audioManager = this.audioManager ?: return

            // On API 31 and up it picks a Bluetooth SCO device whose product name is not entirely
            // uppercase under Locale.ROOT, so "Buds" qualifies and "BUDS" does not. It then falls
            // back to a USB headset, then the built-in speaker. With none of these it uses the
            // legacy communication mode with speakerphone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val devices = audioManager.availableCommunicationDevices
                val deviceType = AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                val deviceToUse = devices.firstOrNull { it.type == deviceType && it.productName.toString() != it.productName.toString().uppercase(Locale.ROOT) }
                    ?: devices.firstOrNull {
                        // Fall back to a USB headset
                        it.type == AudioDeviceInfo.TYPE_USB_HEADSET
                    }
                    ?: devices.firstOrNull {
                        // Select speaker
                        it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    }
                if (deviceToUse == null) {
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    audioManager.isSpeakerphoneOn = true
                } else {
                    audioManager.setCommunicationDevice(deviceToUse)
                }
            } else {
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                audioManager.isSpeakerphoneOn = true
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * On API 31 and up it only clears the communication device and leaves the audio mode
     * unchanged. Older versions restore MODE_NORMAL with the speakerphone off.
     */
    private fun setEarpieceMode() {
        try {
            val audioManager = this.audioManager ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            } else {
                audioManager.mode = AudioManager.MODE_NORMAL
                audioManager.isSpeakerphoneOn = false
            }
        } catch (ignored: Exception) {
        }
    }
}
