/*
 * Handles WebRTC renderer events. The first frame sets volume to 0 if muted, otherwise 1, and each
 * frame size change is stored on the activity.
 */
package cloud.ixmerio.sdk.webrtc


import org.webrtc.RendererCommon.RendererEvents

internal class RendererEventsListener(private val activity: IxmeRioWebRTCPlayerActivity) : RendererEvents {
    override fun onFirstFrameRendered() {
        activity.playerWebRTCView.setVolume(if (activity.isMuted()) 0f else 1f)
    }

    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
        activity.videoWidthForRTC = videoWidth
        activity.videoHeightForRTC = videoHeight
    }
}
