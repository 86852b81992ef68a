/*
 * Drives one WebRTC playback session at a time. init() builds the peer-connection factory, start()
 * opens the socket, and onMessage turns the server's offer into a new PeerConnection whose answer
 * and local candidates go back over the same socket. The socket, the connection, and the ping,
 * retry and stats jobs are shared fields. Callbacks from a replaced socket are ignored by
 * comparing it against the current one. A retry disposes the session and reconnects after a delay,
 * while reaching CONNECTED resets the retry count. init() must come before an offer arrives, since
 * without a factory answer() returns without creating a connection.
 */
package cloud.ixmerio.sdk.webrtc

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.network.response.IxmeRioPlayingConfig
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsReport
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * Signalling client of the WebRTC player over an okhttp WebSocket to the campaign's RTC signalling
 * URL. The server offers (command "offer" with its SDP, ICE servers and candidates, and the
 * session's id / peer_id); the player answers ("answer"), trickles its own candidates
 * ("candidate") and pings while connected. Remote tracks go to the renderer. A server error code,
 * a socket failure or a failed connection counts a retry and reconnects to the current URL.
 */
internal class IxmeRioWebRTCPlayerSocket(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner?,
    private val renderer: IxmeRioTextureViewRenderer,
    private val eglBase: EglBase
) : IxmeRioWebRTCBaseSocket() {

    companion object {
        private const val PING_INTERVAL_MS = 5000L
        private const val RETRY_DELAY_MS = 1000L
        /**
         * STATS_INTERVAL_MS is both the stats loop delay and the divisor that turns byte deltas
         * into bits per second, so the two stay in step.
         */
        private const val STATS_INTERVAL_MS = 1000L
    }

    var activateLock = false
    /**
     * Read each time an offer is answered, so a change applies to the bundle and ICE transport
     * policy of the next connection.
     */
    var playingConfig: IxmeRioPlayingConfig? = null

    private val _statsLiveData = MutableLiveData<IxmeRioWebRTCStatusData>()
    val statsLiveData: LiveData<IxmeRioWebRTCStatusData> get() = _statsLiveData
    /**
     * Posts the count before it is incremented, so the first retry reports 0, the second 1, and so
     * on.
     */
    private val _retryLiveData = MutableLiveData<Int>()
    val retryLiveData: LiveData<Int> get() = _retryLiveData
    /**
     * Carries a non-2xx signalling code, the HTTP code of a failed socket, or -1 when the failure
     * had no response.
     */
    private val _errorLiveData = MutableLiveData<Int>()
    val errorLiveData: LiveData<Int> get() = _errorLiveData
    /**
     * Set to true each time a local candidate is sent.
     */
    private val _iceCandidateLiveData = MutableLiveData<Boolean>()
    val iceCandidateLiveData: LiveData<Boolean> get() = _iceCandidateLiveData

    private var _isInit = false
    val isInit: Boolean get() = _isInit

    private var _currentUrl: String? = null
    val currentUrl: String? get() = _currentUrl

    /**
     * A read timeout of 0 disables it, so an idle long-lived socket is not timed out by okhttp.
     */
    private val client by lazy { OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build() }
    private val gson = Gson()
    /**
     * Ping, retry and stats loops all run in this scope and are cancelled one at a time through
     * their Job fields.
     */
    private val scope = CoroutineScope(rtcDispatcher)
    /**
     * Incremented once per retry and reset to 0 when the connection reaches CONNECTED.
     */
    private val retryCount = AtomicInteger(0)
    private var factory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var webSocket: WebSocket? = null
    /**
     * The id and peer_id of the latest offer, stamped on the answer, candidates and resolution
     * requests; both are 0 before any offer.
     */
    private var sessionId: Long = 0
    private var peerId: Int = 0
    private var pingJob: Job? = null
    private var retryJob: Job? = null
    private var statsJob: Job? = null
    /**
     * Video and audio byte totals from the previous stats report; null makes the next report show
     * 0 bps.
     */
    private var lastBytes: Pair<Long, Long>? = null

    override fun getPeerConnection(): PeerConnection? = peerConnection

    fun hasCurrentUrl(): Boolean = !_currentUrl.isNullOrEmpty()

    /**
     * Does nothing again until release() clears _isInit, after which a fresh factory is built.
     */
    fun init() {
        if (_isInit) return
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions()
        )
        factory = PeerConnectionFactory.builder()
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .createPeerConnectionFactory()
        _isInit = true
    }

    /** Connects to url, or to the current URL when none is given. */
    fun start(url: String? = _currentUrl) {
        // With no URL given and none stored, nothing happens; a given URL becomes the one retries
        // reconnect to.
        url ?: return
        _currentUrl = url
        // The old socket is cancelled first, and because the field is then replaced, its late
        // callbacks fail the identity check in onMessage and onFailure.
        webSocket?.cancel()
        debugIxmeRioLog("[WebRTC] connect $url")
        webSocket = client.newWebSocket(Request.Builder().url(url).build(), this)
    }

    /** The next (re)connection uses url. */
    fun changeCurrentUrl(url: String) {
        _currentUrl = url
    }

    fun changeResolution(resolution: String) {
        // Uses the session id of the latest offer, which is 0 before any offer.
        webSocket.changeResolution(sessionId, resolution)
    }

    fun retryResolution() {
        webSocket.retryResolution(sessionId)
    }

    /**
     * Cancels any running loop first, so calling it twice keeps a single loop; while no connection
     * exists, ticks post nothing.
     */
    fun startStats() {
        statsJob?.cancel()
        statsJob = scope.launch {
            while (true) {
                peerConnection?.getStats { report -> _statsLiveData.postValue(report.toStatusData()) }
                delay(STATS_INTERVAL_MS)
            }
        }
    }

    fun cancelStats() {
        statsJob?.cancel()
        statsJob = null
    }

    fun cancelRetry() {
        retryJob?.cancel()
        retryJob = null
    }

    /** Closes the socket and the connection; init() and start() can connect again. */
    fun dispose() {
        // Stops only the ping. Retry and stats jobs keep running, which is why retry() can call
        // this without cancelling its own pending reconnect.
        pingJob?.cancel()
        webSocket?.close(1000, null)
        webSocket = null
        peerConnection?.dispose()
        peerConnection = null
        // Cleared so that the first report of a new connection measures from its own totals rather
        // than the old ones.
        lastBytes = null
        // The sink is detached before the track references are dropped.
        renderer.videoTrack?.removeSink(renderer)
        renderer.videoTrack = null
        renderer.audioTrack = null
    }

    /** dispose() and the factory too. */
    fun release() {
        // The pending retry is cancelled first so it cannot reopen a socket after release.
        cancelRetry()
        cancelStats()
        dispose()
        factory?.dispose()
        factory = null
        _isInit = false
    }

    // ---- WebSocketListener

    override fun onMessage(webSocket: WebSocket, text: String) {
        // Messages from a socket that has since been replaced are dropped.
        if (webSocket != this.webSocket) return
        // Text that does not parse is ignored without logging.
        val message = runCatching { gson.fromJson(text, IxmeRioWebRTCCandidates::class.java) }.getOrNull() ?: return
        // Code 0 and codes 200 to 299 pass. For example, 404 posts 404 and retries, while 0 goes
        // on to the offer check.
        if (message.code != 0 && message.code !in 200 until 300) {
            errorIxmeRioLog("[WebRTC] signalling error ${message.code}: $text")
            _errorLiveData.postValue(message.code)
            retry()
            return
        }
        // Only an SDP of type offer starts a new session; any other message is read as extra
        // remote candidates for the current connection.
        if (message.sdp?.type == SessionDescription.Type.OFFER.canonicalForm()) {
            sessionId = message.id
            peerId = message.peerId
            answer(message)
        } else {
            message.candidates?.forEach { addIceCandidate(IceCandidate(it.sdpMid, it.sdpMLineIndex, it.candidate)) }
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        if (webSocket != this.webSocket) return
        errorIxmeRioLog("[WebRTC] socket failure $t")
        _errorLiveData.postValue(response?.code ?: -1)
        retry()
    }

    /**
     * Replies to the server's close with a normal 1000 close; no retry is started from here.
     */
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
    }

    // ---- session

    private fun answer(offer: IxmeRioWebRTCCandidates) {
        // Any previous connection is disposed before the new one replaces it.
        peerConnection?.dispose()
        // Servers with no URLs are skipped, and a missing user name or credential becomes an empty
        // string.
        val iceServers = offer.iceServers.orEmpty().mapNotNull { server ->
            server.urls?.takeIf { it.isNotEmpty() }?.let {
                PeerConnection.IceServer.builder(it).setUsername(server.userName ?: "").setPassword(server.credential ?: "").createIceServer()
            }
        }
        val configuration = PeerConnection.RTCConfiguration(iceServers).apply {
            bundlePolicy = playingConfig?.bundlePolicy.toBundlePolicy()
            iceTransportsType = playingConfig?.iceTransportsType.toIceTransportsType()
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        // Without a factory the offer is dropped and no answer is sent.
        peerConnection = factory?.createPeerConnection(configuration, peerObserver) ?: return
        val sdp = SessionDescription(SessionDescription.Type.OFFER, offer.sdp?.sdp)
        // The order is required: remote description first, then the offer's candidates, then the
        // answer, which is sent only once it is set as the local description.
        setRemoteDescription(sdp) {
            offer.candidates?.forEach { addIceCandidate(IceCandidate(it.sdpMid, it.sdpMLineIndex, it.candidate)) }
            createAnswer { answer ->
                setLocalDescription(answer) {
                    webSocket?.send(
                        gson.toJson(IxmeRioAnswer("answer", sessionId, peerId, IxmeRioWebRTCSdp(answer.description, answer.type.canonicalForm())))
                    )
                }
            }
        }
    }

    private val peerObserver = object : PeerConnection.Observer {
        override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(dataChannel: DataChannel) {}
        override fun onRenegotiationNeeded() {}

        override fun onIceCandidate(candidate: IceCandidate) {
            webSocket?.send(
                gson.toJson(
                    IxmeRioNotification(listOf(IxmeRioWebRTCCandidate(candidate.sdp, candidate.sdpMLineIndex, candidate.sdpMid)), "candidate", sessionId, peerId)
                )
            )
            _iceCandidateLiveData.postValue(true)
        }

        override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
            // A video track is attached as a sink so frames reach the renderer; an audio track is
            // only stored.
            when (val track = receiver.track()) {
                is VideoTrack -> {
                    renderer.videoTrack = track
                    track.addSink(renderer)
                }
                is AudioTrack -> renderer.audioTrack = track
            }
        }

        // renderer.state follows every change. CONNECTED resets the retry count and starts
        // pinging, and FAILED schedules a retry on the scope.
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            renderer.state = newState
            when (newState) {
                PeerConnection.PeerConnectionState.CONNECTED -> {
                    retryCount.set(0)
                    startPing()
                }
                PeerConnection.PeerConnectionState.FAILED -> scope.launch { retry() }
                else -> {}
            }
        }
    }

    private fun startPing() {
        pingJob?.cancel()
        pingJob = scope.launch {
            while (true) {
                // The first ping goes out 5 s after connecting and then every 5 s after that.
                delay(PING_INTERVAL_MS)
                webSocket?.send(gson.toJson(IxmeRioPing()))
            }
        }
    }

    private fun retry() {
        // Only one retry waits at a time; another error during the 1 s delay is ignored.
        if (retryJob?.isActive == true) return
        dispose()
        _retryLiveData.postValue(retryCount.getAndIncrement())
        retryJob = scope.launch {
            delay(RETRY_DELAY_MS)
            // Called with no argument, start() reconnects to _currentUrl, which changeCurrentUrl
            // may have replaced in the meantime.
            start()
        }
    }

    /** The stats the player reports, from the connection's stats report. */
    private fun RTCStatsReport.toStatusData(): IxmeRioWebRTCStatusData {
        val stats = statsMap.values
        // Returns the members of the first entry of the given type, optionally filtered by its
        // kind member.
        fun of(type: String, kind: String? = null) = stats.firstOrNull { it.type == type && (kind == null || it.members["kind"] == kind) }?.members
        val transport = of("transport")
        // Prefers the nominated candidate pair and falls back to any pair.
        val pair = stats.firstOrNull { it.type == "candidate-pair" && it.members["nominated"] == true }?.members ?: of("candidate-pair")
        val video = of("inbound-rtp", "video")
        val audio = of("inbound-rtp", "audio")
        val local = of("local-candidate")
        val remote = of("remote-candidate")
        val videoBytes = (video?.get("bytesReceived") as? Number)?.toLong() ?: 0L
        val audioBytes = (audio?.get("bytesReceived") as? Number)?.toLong() ?: 0L
        // On the first report both deltas are 0. For example, 250000 video bytes after 125000 one
        // report earlier give 125000 × 8 × 1000 / 1000 = 1000000 bps.
        val (lastVideo, lastAudio) = lastBytes ?: (videoBytes to audioBytes)
        lastBytes = videoBytes to audioBytes
        return IxmeRioWebRTCStatusData(
            state = transport?.get("dtlsState") as? String,
            bytesReceived = videoBytes + audioBytes,
            packetsReceived = (video?.get("packetsReceived") as? Number)?.toLong(),
            packetsLost = (video?.get("packetsLost") as? Number)?.toLong(),
            timestamp = (timestampUs / 1000).toLong(),
            jitter = (video?.get("jitter") as? Number)?.toDouble(),
            jitterBufferDelay = (video?.get("jitterBufferDelay") as? Number)?.toDouble(),
            framesDecoded = (video?.get("framesDecoded") as? Number)?.toLong(),
            framesDropped = (video?.get("framesDropped") as? Number)?.toLong(),
            freezeCount = (video?.get("freezeCount") as? Number)?.toLong(),
            totalFreezesDuration = (video?.get("totalFreezesDuration") as? Number)?.toDouble(),
            totalInterFrameDelay = (video?.get("totalInterFrameDelay") as? Number)?.toDouble(),
            totalPausesDuration = (video?.get("totalPausesDuration") as? Number)?.toDouble(),
            width = (video?.get("frameWidth") as? Number)?.toInt(),
            height = (video?.get("frameHeight") as? Number)?.toInt(),
            fps = (video?.get("framesPerSecond") as? Number)?.toDouble(),
            availableIncomingBitrate = (pair?.get("availableIncomingBitrate") as? Number)?.toLong(),
            currentRoundTripTime = (pair?.get("currentRoundTripTime") as? Number)?.toDouble(),
            candidateType = remote?.get("candidateType") as? String,
            networkType = local?.get("networkType") as? String,
            protocol = (remote ?: local)?.get("protocol") as? String,
            // bytes since the last report, in bits per second of the stats interval
            videoBps = (videoBytes - lastVideo) * 8 * 1000 / STATS_INTERVAL_MS,
            audioBps = (audioBytes - lastAudio) * 8 * 1000 / STATS_INTERVAL_MS,
            verbose = stats.associate { it.id to it.members }
        )
    }
}
