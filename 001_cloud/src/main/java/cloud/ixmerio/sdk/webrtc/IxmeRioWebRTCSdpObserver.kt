/*
 * Open SdpObserver that only writes each SDP create/set callback to the debug log with the given
 * tag appended. Subclasses can override individual callbacks to act on the results, and the logged
 * description shows only its type, or null.
 */
package cloud.ixmerio.sdk.webrtc

import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

open class IxmeRioWebRTCSdpObserver(private val tag: String) : SdpObserver {
    override fun onSetSuccess() {
        debugIxmeRioLog("onSetSuccess() $tag")
    }

    override fun onSetFailure(error: String?) {
        debugIxmeRioLog("onSetFailure($error) $tag")
    }

    override fun onCreateSuccess(sdp: SessionDescription?) {
        debugIxmeRioLog("onCreateSuccess(${sdp?.type}) $tag")
    }

    override fun onCreateFailure(error: String?) {
        debugIxmeRioLog("onCreateFailure($error) $tag")
    }
}
