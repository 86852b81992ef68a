/*
 * Wraps a subclass-supplied PeerConnection with offer, answer and description helpers for WebRTC
 * signaling over a WebSocket, where SDP observers pass only successful results on to the caller's
 * callbacks. Resolution changes are turned into JSON with Gson and sent on the socket, and the
 * last requested rendition is kept so it can be resent. The nested data classes mirror the JSON
 * messages exchanged with the signaling server, and @Keep stops shrinking from renaming their
 * fields. Coroutine work runs on a two-thread pool shared by all instances, and its exceptions are
 * logged instead of thrown.
 */
package cloud.ixmerio.sdk.webrtc

import androidx.annotation.Keep

import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.network.response.IxmeRioBundlePolicy
import cloud.ixmerio.sdk.network.response.IxmeRioIceTransportsType

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.util.concurrent.Executors

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.asCoroutineDispatcher

import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnection.BundlePolicy
import org.webrtc.PeerConnection.IceTransportsType
import org.webrtc.SessionDescription

internal abstract class IxmeRioWebRTCBaseSocket: WebSocketListener() {


    /**
     * Adding the handler means uncaught failures in coroutines started with this context are only
     * logged, not passed to the default handler.
     */
    protected val rtcDispatcher = sharedRtcDispatcher +
            object : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
                CoroutineExceptionHandler {
                override fun handleException(context: CoroutineContext, exception: Throwable) {
                    errorIxmeRioLog("[WebRTC Exception] CoroutineContext :$context, throwable : $exception")
                }
            }

    /**
     * Holds the last name given to changeResolution, even null, and retryResolution reads it.
     */
    private var currentRenditionName : String? = null

    private companion object {
        /**
         * Lives in the companion, so every instance of every subclass shares these two threads.
         */
        private val sharedRtcDispatcher = Executors.newFixedThreadPool(2).asCoroutineDispatcher()
    }

    /**
     * Every helper below calls this, and when it returns null the operation is skipped and no
     * callback ever fires.
     */
    protected abstract fun getPeerConnection(): PeerConnection?

    protected fun createOffer(callback: (sessionDescription: SessionDescription) -> Unit) {
        // The callback runs only when creation succeeds with a non-null description, and failures
        // reach only the observer base class; the empty MediaConstraints adds no offer options.
        getPeerConnection()?.createOffer(object : IxmeRioWebRTCSdpObserver("createOffer"){
            override fun onCreateSuccess(sessionDescription: SessionDescription?) {
                super.onCreateSuccess(sessionDescription)
                sessionDescription ?: return
                callback.invoke(sessionDescription)
            }
        }, MediaConstraints())
    }

    protected fun createAnswer(callback: (sessionDescription: SessionDescription) -> Unit) {
        // Same flow as createOffer, but creates the answer to an already applied remote offer.
        getPeerConnection()?.createAnswer(object : IxmeRioWebRTCSdpObserver("createAnswer"){
            override fun onCreateSuccess(sessionDescription: SessionDescription?) {
                super.onCreateSuccess(sessionDescription)
                sessionDescription ?: return
                callback.invoke(sessionDescription)
            }
        }, MediaConstraints())
    }

    protected fun setRemoteDescription(sdp: SessionDescription, callback: (() -> Unit)? = null){
        getPeerConnection()?.setRemoteDescription(object :
            IxmeRioWebRTCSdpObserver("setRemoteDescription") {
            // The optional callback runs only after the description is applied, so follow-up steps
            // such as creating an answer can be chained here.
            override fun onSetSuccess() {
                super.onSetSuccess()
                callback?.invoke()
            }
        }, sdp)
    }


    protected fun addIceCandidate(candidate: IceCandidate) {
        getPeerConnection()?.addIceCandidate(candidate)
    }


    protected fun setLocalDescription(sdp: SessionDescription, callback: (() -> Unit)? = null) {
        getPeerConnection()?.setLocalDescription(object : IxmeRioWebRTCSdpObserver("setLocalDescription") {
            override fun onSetSuccess() {
                super.onSetSuccess()
                callback?.invoke()
            }
        }, sdp)
    }

    // Only rendition names ending in 'p' are requested explicitly; anything else switches to auto.
    protected fun WebSocket?.changeResolution(id: Long, renditionName: String?) {
        // Stored before sending, even when the socket is null, so a later retry still knows the
        // target.
        currentRenditionName = renditionName
        // Example: "720p" sends rendition_name "720p" with auto false, while "auto" or null sends
        // auto true, and Gson leaves the null rendition_name out of the JSON by default.
        this?.send(
            IxmeRioChangeRendition(
                renditionName = renditionName?.lastOrNull()?.takeIf { it == 'p' }?.let { renditionName },
                id = id,
                auto = renditionName?.lastOrNull()?.takeIf { it == 'p' } == null
            ).run(Gson()::toJson)
        )
    }

    protected fun WebSocket?.retryResolution(id: Long){
        // Sends nothing until a non-null rendition has been recorded.
        this?.changeResolution(id,currentRenditionName ?: return)
    }

    /**
     * A null or unlisted value falls back to ALL.
     */
    protected fun IxmeRioIceTransportsType?.toIceTransportsType() = when(this){
        IxmeRioIceTransportsType.RELAY -> IceTransportsType.RELAY
        IxmeRioIceTransportsType.NOHOST -> IceTransportsType.NOHOST
        IxmeRioIceTransportsType.NONE -> IceTransportsType.NONE
        else -> IceTransportsType.ALL
    }

    /**
     * A null or unlisted value falls back to BALANCED.
     */
    protected fun IxmeRioBundlePolicy?.toBundlePolicy() = when(this){
        IxmeRioBundlePolicy.MAXBUNDLE -> BundlePolicy.MAXBUNDLE
        IxmeRioBundlePolicy.MAXCOMPAT -> BundlePolicy.MAXCOMPAT
        else -> BundlePolicy.BALANCED
    }


    /**
     * With the default command, Gson yields {"command":"ping"}.
     */
    @Keep
    protected data class IxmeRioPing(
        val command: String = "ping"
    )

    @Keep
    protected data class IxmeRioChangeRendition(
        val command: String = "change_rendition",
        @SerializedName("rendition_name")
        val renditionName : String? = null,
        val id: Long,
        val auto : Boolean
    )

    /**
     * Incoming notification that may carry remote ICE candidates for a peer.
     */
    @Keep
    protected data class IxmeRioNotification(
        val candidates: List<IxmeRioWebRTCCandidate>?,
        val command: String?,
        val id: Long,
        @SerializedName("peer_id")
        val peerId: Int
    )

    /**
     * Signaling message carrying a local SDP for the given session id and peer.
     */
    @Keep
    protected data class IxmeRioAnswer(
        val command: String,
        val id: Long,
        @SerializedName("peer_id")
        val peerId: Int,
        val sdp: IxmeRioWebRTCSdp?
    )

    @Keep
    protected data class IxmeRioWebRTCSdp(
        val sdp: String?,
        val type: String?
    )

    @Keep
    protected data class IxmeRioWebRTCIceServer(
        val credential: String?,
        val urls: List<String>?,
        @SerializedName("user_name")
        val userName: String?
    )

    /**
     * Field names match the IceCandidate constructor arguments; sdpMid may be absent.
     */
    @Keep
    protected data class IxmeRioWebRTCCandidate(
        val candidate: String?,
        val sdpMLineIndex: Int,
        val sdpMid: String? = null
    )

    /**
     * Server reply bundling status code, ICE servers, remote candidates and SDP for one session.
     */
    @Keep
    protected data class IxmeRioWebRTCCandidates(
        val candidates: List<IxmeRioWebRTCCandidate>?,
        val code: Int,
        val command: String?,
        @SerializedName("ice_servers")
        val iceServers: List<IxmeRioWebRTCIceServer>?,
        val id: Long,
        @SerializedName("peer_id")
        val peerId: Int,
        val sdp: IxmeRioWebRTCSdp?
    )



    /**
     * Generic command whose message is a free-form map serialized as a JSON object.
     */
    @Keep
    protected data class IxmeRioWebRTCCommand(
        val command: String,
        val type: String? = null,
        val message: Map<String, Any?>? = null
    )


    /**
     * Request body pairing an SDP with the stream URL it is for.
     */
    @Keep
    protected data class SrsRequestBean(
        val sdp: String?,
        val streamUrl: String?
    )

    /**
     * Minimal reply holding a status code and optional error text.
     */
    @Keep
    protected data class IxmeRioWebRTCResponse(
        val code: Int,
        val error: String?
    )
}
