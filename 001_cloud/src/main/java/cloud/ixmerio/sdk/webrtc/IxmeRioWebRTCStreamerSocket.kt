/*
 * OkHttp socket callbacks, WebRTC observer and stats callbacks, and coroutines on `rtcDispatcher`
 * all touch the same connection state. The fields they share are therefore volatile or atomic.
 * Listener calls and retries are posted to the main thread through `mainHandler`. Each socket
 * callback first checks that its socket is still the current one, so events from a replaced socket
 * are dropped. Calls must go `init()`, then `start()` (possibly repeated by retries), then
 * `dispose()`. `dispose()` releases the factory, so `init()` has to run again before another
 * `start()`.
 */
package cloud.ixmerio.sdk.webrtc

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cloud.ixmerio.sdk.common.IxmeRioCommonNetwork
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import com.google.gson.Gson
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.IxmeRioCameraCapturer
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsReport
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import unnamed.IxmeRioVerbose
import unnamed.IxmeRioVerboseLogBuffer

/**
 * The streamer's WebRTC sender and its signalling WebSocket (the `streamUrl` of a `ready` answer).
 *
 * init() builds the factory, the microphone track and, with a camera, the camera track shown on the
 * preview renderer, and starts the capture. start(url) opens the socket and a send-only peer
 * connection; on open it sends its offer as `{"command":"publish","id","peer_id":0,"sdp":{type,sdp}}`,
 * trickles its candidates as `{"command":"candidate","candidates":[...],"id","peer_id"}` and pings
 * every 5 s. The server answers `{"command":"answer","code":200,"id","peer_id","sdp":{...},
 * "candidates":[...],"ice_servers":[...]}`; a code other than 200 ends the attempt. Once the peer
 * connection is connected the stream listener hears onStart; dispose() sends
 * `{"command":"stop","type":"user"|"system"}`, closes both and, if it had connected, reports
 * onStop. A failed socket or connection while streaming is retried (retryTask) up to three times.
 * Every second while a connection exists its stats, with the verbose log of the signalling steps,
 * are published on getStatsLiveData().
 */
internal class IxmeRioWebRTCStreamerSocket(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner?,
    private val renderer: IxmeRioTextureViewRenderer,
    private val eglBase: EglBase,
    private val cameraVideoCapturer: IxmeRioCameraCapturer?,
    private val mediaConstraints: MediaConstraints,
) : IxmeRioWebRTCBaseSocket() {

    companion object {
        /**
         * The count is checked after it is incremented. Failures 1 to 3 each schedule a reconnect,
         * and the 4th gives up with `dispose(false)`.
         */
        private const val CONST_MAX_RETRY = 3
        /**
         * Interval of the keep-alive ping sent on an open socket.
         */
        private const val CONST_PING_MILLIS = 5000L
        /**
         * Interval between stats samples while a peer connection exists.
         */
        private const val CONST_STATS_MILLIS = 1000L
    }

    /**
     * Used to move listener callbacks and retry decisions from network and WebRTC threads onto the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(rtcDispatcher)
    private val gson = Gson()
    /**
     * The log is written from several threads and read in `toStatusData`, so every access is
     * synchronized on the buffer.
     */
    private val logBuffer = IxmeRioVerboseLogBuffer()

    private var viewModel: IxmeRioWebRTCStreamerViewModel? = null
    private var onCaptureListener: OnCaptureListener? = null
    private var onStreamListener: OnStreamListener? = null

    private var factory: PeerConnectionFactory? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    /**
     * These fields are volatile because socket, peer-connection and coroutine threads read and
     * write them.
     */
    @Volatile private var peerConnection: PeerConnection? = null
    @Volatile private var webSocket: WebSocket? = null
    @Volatile private var currentUrl: String? = null
    @Volatile private var isStreaming = false
    @Volatile private var isConnected = false
    /**
     * Taken from the server's answer; candidates sent before the answer carry 0.
     */
    @Volatile private var peerId = 0
    /**
     * Incremented before each publish and candidate message, so message ids start at 1.
     */
    private var messageId = 0L

    /**
     * This is reset to 0 on each CONNECTED state. The activity's capture listener reads it to tell
     * whether a retry is under way.
     */
    private val retryCount = AtomicInteger(0)
    private val _retryLiveData = MutableLiveData<Int>()
    private val _statsLiveData = MutableLiveData<IxmeRioWebRTCStatusData>()
    private var retryJob: Job? = null
    private var pingJob: Job? = null
    private var statsJob: Job? = null

    override fun getPeerConnection(): PeerConnection? = peerConnection

    fun setViewModel(viewModel: IxmeRioWebRTCStreamerViewModel?) {
        this.viewModel = viewModel
    }

    fun setOnCaptureListener(listener: OnCaptureListener?) {
        onCaptureListener = listener
    }

    fun setOnStreamListener(listener: OnStreamListener?) {
        onStreamListener = listener
    }

    fun getStatsLiveData(): LiveData<IxmeRioWebRTCStatusData> = _statsLiveData
    fun getRetryLiveData(): LiveData<Int> = _retryLiveData
    fun getRetryCount(): AtomicInteger = retryCount
    /**
     * True from `init()` until `dispose()` releases the factory.
     */
    fun isInit() = factory != null
    fun hasCurrentUrl() = currentUrl != null
    fun isStreaming() = isStreaming

    /**
     * Builds the media once until dispose(); later calls do nothing.
     */
    fun init() {
        // Any later call returns here until `dispose()` has cleared the factory.
        if (factory != null) return
        // WebRTC's process-wide initialization has to run before a factory can be built.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions()
        )
        // The flags enable the Intel VP8 encoder and the H.264 high profile in the default encoder
        // factory.
        val factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
        this.factory = factory
        audioSource = factory.createAudioSource(mediaConstraints)
        audioTrack = factory.createAudioTrack("audio0", audioSource)
        // Without a capturer, only the audio track exists and the stream sends audio only.
        cameraVideoCapturer?.let { capturer ->
            val helper = SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext)
            surfaceTextureHelper = helper
            val source = factory.createVideoSource(false)
            videoSource = source
            capturer.initialize(helper, context.applicationContext, source.capturerObserver)
            // The preview renderer is a sink of the same track that is sent, so the preview shows
            // what is streamed.
            videoTrack = factory.createVideoTrack("video0", source).also { it.addSink(renderer) }
            capturer.startCapture(IxmeRioWebRTCConfig.CONST_HEIGHT, IxmeRioWebRTCConfig.CONST_WIDTH, IxmeRioWebRTCConfig.CONST_CAPTURE_FPS)
            source.adaptOutputFormat(IxmeRioWebRTCConfig.CONST_HEIGHT, IxmeRioWebRTCConfig.CONST_WIDTH, IxmeRioWebRTCConfig.CONST_OUTPUT_FPS)
        }
        log("init camera=${cameraVideoCapturer != null}")
    }

    /**
     * Opens the signalling socket to url and a new send-only peer connection.
     */
    fun start(url: String) {
        // Does nothing before `init()`.
        val factory = factory ?: return
        // Any previous socket, peer connection, ping and stats job is torn down first. A retry
        // therefore replaces rather than adds a connection.
        closeConnection()
        currentUrl = url
        // The configuration starts with no ICE servers.
        val config = PeerConnection.RTCConfiguration(emptyList()).apply {
            iceTransportsType = null.toIceTransportsType()
            bundlePolicy = null.toBundlePolicy()
        }
        // If creation fails, the method returns with `currentUrl` already set, so a later retry
        // can try again.
        val connection = factory.createPeerConnection(config, peerObserver) ?: return
        // Both tracks are send-only and share the stream id "stream0".
        audioTrack?.let { connection.addTransceiver(it, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, listOf("stream0"))) }
        videoTrack?.let { connection.addTransceiver(it, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, listOf("stream0"))) }
        peerConnection = connection
        log("connect $url")
        // The new socket is stored before any callback is compared against it, so callbacks from
        // the old one are ignored.
        webSocket = IxmeRioCommonNetwork.networkClient.newWebSocket(Request.Builder().url(url).build(), this)
        // Stats sampling begins as soon as the peer connection exists, before it has connected.
        startStats()
    }

    /**
     * This only sets the flag that gates retries and notifies the capture listener; it opens no
     * socket.
     */
    fun startStreaming() {
        isStreaming = true
        mainHandler.post { onCaptureListener?.onStart() }
    }

    fun cancelStreaming() {
        isStreaming = false
        mainHandler.post { onCaptureListener?.onStop() }
    }

    fun cancelRetry() {
        retryJob?.cancel()
        retryJob = null
    }

    /**
     * Reconnects to the current URL a second later, counting the attempt; past three attempts the
     * stream is given up.
     */
    fun retryTask() {
        val url = currentUrl ?: return
        // Only one retry is pending at a time. Further failures during its one-second wait neither
        // count nor reschedule.
        if (retryJob?.isActive == true) return
        // For example, after three failed reconnects the next failure makes the count 4. That is
        // above 3, so the stream is stopped with the system type.
        val count = retryCount.incrementAndGet()
        _retryLiveData.postValue(count)
        log("retry $count")
        if (count > CONST_MAX_RETRY) {
            dispose(false)
            return
        }
        retryJob = scope.launch {
            delay(1000)
            // The reconnect is skipped if streaming was cancelled during the wait. `start()` then
            // closes the old connection itself.
            mainHandler.post { if (isStreaming) start(url) }
        }
    }

    fun dispose(isUserCanceled: Boolean = false) {
        // The stop command is sent before the socket is closed. With no socket, nothing is sent.
        webSocket?.send(gson.toJson(IxmeRioWebRTCCommand(command = "stop", type = if (isUserCanceled) "user" else "system")))
        // Captured before `closeConnection` clears `isConnected`, so `onStop` is reported only for
        // a stream that had connected.
        val wasConnected = isConnected
        closeConnection()
        // Releasing the media disposes the factory, so `init()` must run again before another
        // `start()`.
        releaseMedia()
        log("dispose canceled=$isUserCanceled")
        if (wasConnected) mainHandler.post { onStreamListener?.onStop(isUserCanceled) }
    }

    private fun releaseMedia() {
        // Capture is stopped only if it was started, which is when a video source was created.
        if (videoSource != null) cameraVideoCapturer?.stopCapture()
        // Tracks are disposed before their sources, and sources before the factory that made them.
        videoTrack?.removeSink(renderer)
        videoTrack?.dispose()
        videoTrack = null
        videoSource?.dispose()
        videoSource = null
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
        audioTrack?.dispose()
        audioTrack = null
        audioSource?.dispose()
        audioSource = null
        factory?.dispose()
        factory = null
    }

    private fun closeConnection() {
        pingJob?.cancel()
        statsJob?.cancel()
        // Code 1000 is the WebSocket normal-closure code.
        webSocket?.close(1000, null)
        webSocket = null
        peerConnection?.close()
        peerConnection = null
        isConnected = false
    }

    private fun log(message: String) {
        synchronized(logBuffer) { logBuffer.addLog(message) }
    }

    private fun send(webSocket: WebSocket, message: Any) {
        webSocket.send(gson.toJson(message))
    }

    // ---- WebSocket

    override fun onOpen(webSocket: WebSocket, response: Response) {
        // Callbacks from a socket other than the current one are dropped.
        if (webSocket != this.webSocket) return
        log("socket open")
        // The publish message carries peer id 0, because no answer has assigned one yet.
        createOffer { offer ->
            setLocalDescription(offer) {
                val id = ++messageId
                send(webSocket, IxmeRioAnswer("publish", id, 0, IxmeRioWebRTCSdp(offer.description, offer.type.canonicalForm())))
            }
        }
        // Pings run until `closeConnection` cancels this job.
        pingJob = scope.launch {
            while (isActive) {
                delay(CONST_PING_MILLIS)
                send(webSocket, IxmeRioPing())
            }
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        if (webSocket != this.webSocket) return
        // A message that fails to parse is logged and dropped without ending the attempt.
        val message = try {
            gson.fromJson(text, IxmeRioWebRTCCandidates::class.java)
        } catch (e: Exception) {
            errorIxmeRioLog(e)
            return
        }
        // Messages with any other command are ignored.
        if (message.command != "answer") return
        // A non-200 answer goes through `failed()`, which retries only while streaming.
        if (message.code != 200) {
            log("answer code ${message.code}")
            failed()
            return
        }
        // The peer id is stored even when the answer carries no SDP. Later candidates then use it.
        peerId = message.peerId
        val sdp = message.sdp?.sdp ?: return
        log("answer peer=${message.peerId}")
        // Remote candidates are added only after the remote description is set.
        setRemoteDescription(SessionDescription(SessionDescription.Type.ANSWER, sdp)) {
            message.candidates?.forEach { candidate ->
                log("remote candidate " + remoteCandidate(candidate.candidate).toJson())
                addIceCandidate(IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.candidate))
            }
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        if (webSocket != this.webSocket) return
        log("socket failure ${t.message}")
        failed()
    }

    /**
     * A normal close is only logged and starts no retry.
     */
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        log("socket closed $code")
    }

    private fun failed() {
        // Posted so that the `isStreaming` check and `retryTask` run on the main thread, together
        // with `start()` and the other retry calls.
        mainHandler.post { if (isStreaming) retryTask() }
    }

    /**
     * The address, port and protocol of a candidate line ("candidate:1 1 udp 2122260223 127.0.0.1 5000 typ host").
     */
    private fun remoteCandidate(line: String?): IxmeRioWebRTCRemoteCandidateForVerbose {
        val parts = line?.split(" ") ?: emptyList()
        return IxmeRioWebRTCRemoteCandidateForVerbose(parts.getOrNull(4), parts.getOrNull(5)?.toIntOrNull(), parts.getOrNull(2))
    }

    // ---- peer connection

    private val peerObserver = object : PeerConnection.Observer {
        override fun onSignalingChange(newState: PeerConnection.SignalingState?) {}
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
            log("ice $newState")
        }
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
            log("connection $newState")
            when (newState) {
                // A connection clears the retry count and notifies the stream listener on the main
                // thread.
                PeerConnection.PeerConnectionState.CONNECTED -> {
                    isConnected = true
                    retryCount.set(0)
                    mainHandler.post { onStreamListener?.onStart() }
                }
                // Both of these states are treated like a socket failure and may trigger a retry.
                PeerConnection.PeerConnectionState.FAILED,
                PeerConnection.PeerConnectionState.DISCONNECTED -> failed()
                else -> Unit
            }
        }
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}
        // Each local candidate is sent at once with the current peer id. If no socket exists, it
        // is dropped.
        override fun onIceCandidate(candidate: IceCandidate?) {
            candidate ?: return
            val webSocket = webSocket ?: return
            send(webSocket, IxmeRioNotification(listOf(IxmeRioWebRTCCandidate(candidate.sdp, candidate.sdpMLineIndex, candidate.sdpMid)), "candidate", ++messageId, peerId))
        }
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
        override fun onAddStream(stream: MediaStream?) {}
        override fun onRemoveStream(stream: MediaStream?) {}
        override fun onDataChannel(dataChannel: DataChannel?) {}
        override fun onRenegotiationNeeded() {}
        override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {}
    }

    // ---- stats

    private fun startStats() {
        // Cancels any earlier sampler, so only one runs.
        statsJob?.cancel()
        statsJob = scope.launch {
            while (isActive) {
                delay(CONST_STATS_MILLIS)
                // The report is posted from WebRTC's stats thread. No sample is taken while there
                // is no peer connection.
                peerConnection?.getStats { report -> _statsLiveData.postValue(toStatusData(report)) }
            }
        }
    }

    /**
     * Picks the first stats entry of the given type that passes the filter and copies its members
     * into `T` through a Gson round trip. It yields null when there is none.
     */
    private inline fun <reified T> member(report: RTCStatsReport, type: String, filter: (Map<String, Any>) -> Boolean = { true }): T? =
        report.statsMap.values.firstOrNull { it.type == type && filter(it.members) }?.let { gson.fromJson(gson.toJson(it.members), T::class.java) }

    private fun toStatusData(report: RTCStatsReport): IxmeRioWebRTCStatusData {
        val transport = member<IxmeRioWebRTCTransportData>(report, "transport")
        val pair = member<IxmeRioWebRTCCandidatePair>(report, "candidate-pair")
        // This is the first local-candidate entry in the report, read as a raw member map.
        val local = report.statsMap.values.firstOrNull { it.type == "local-candidate" }?.members
        // Outbound RTP entries exist per track, so video and audio are told apart by their kind
        // member.
        val video = member<IxmeRioWebRTCOutboundRtp>(report, "outbound-rtp") { it["kind"] == "video" }
        val audio = member<IxmeRioWebRTCOutboundRtp>(report, "outbound-rtp") { it["kind"] == "audio" }
        // The verbose log is snapshotted under the same lock that `log()` uses.
        val verbose = synchronized(logBuffer) { IxmeRioVerbose(logBuffer.getLogs()).toMap() }
        // The timestamp is converted from microseconds to milliseconds; for example, 1 500 000 µs
        // becomes 1500. Width and height fall back to the video source's output size when there is
        // no video entry.
        return IxmeRioWebRTCStatusData(
            state = transport?.state,
            bytesSent = video?.bytesSent,
            packetsSent = video?.packetsSent,
            timestamp = report.timestampUs.toLong() / 1000,
            framesEncoded = video?.framesEncoded,
            width = video?.frameWidth?.toInt() ?: videoSource?.outputWidth,
            height = video?.frameHeight?.toInt() ?: videoSource?.outputHeight,
            fps = video?.framesPerSecond,
            availableOutgoingBitrate = pair?.availableOutgoingBitrate?.toLong(),
            currentRoundTripTime = pair?.currentRoundTripTime,
            pliCount = video?.pliCount,
            firCount = video?.firCount,
            nackCount = video?.nackCount,
            candidateType = local?.get("candidateType") as? String,
            networkType = (local?.let { gson.fromJson(gson.toJson(it), IxmeRioWebRTCLocalCandidate::class.java) })?.networkType,
            protocol = local?.get("protocol") as? String,
            videoBps = video?.targetBitrate?.toLong(),
            audioBps = audio?.targetBitrate?.toLong(),
            verbose = verbose
        )
    }
}
