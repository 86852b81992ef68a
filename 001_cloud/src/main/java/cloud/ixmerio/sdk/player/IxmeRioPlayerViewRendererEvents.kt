/*
 * Handles WebRTC renderer callbacks by applying the mute state and recording frame sizes.
 */
package cloud.ixmerio.sdk.player

import org.webrtc.RendererCommon

class IxmeRioPlayerViewRendererEvents(
    private val playerView: IxmeRioPlayerView
) : RendererCommon.RendererEvents {

    override fun onFirstFrameRendered() {
        // Volume is set at the first frame, using 0 when muted and 1 otherwise.
        playerView.playerWebRTCView.setVolume(if (playerView.isMuted) 0f else 1f)
    }

    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
        // Rotation is ignored, so these are the unrotated frame dimensions.
        playerView.videoWidthForRTC = videoWidth
        playerView.videoHeightForRTC = videoHeight
    }
}
