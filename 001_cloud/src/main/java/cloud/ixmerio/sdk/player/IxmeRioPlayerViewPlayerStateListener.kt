/*
 * Maps WebRTC player start and stop callbacks onto the player view's error image, session start
 * time and playing state.
 */
package cloud.ixmerio.sdk.player

import android.view.View
import cloud.ixmerio.sdk.webrtc.OnPlayerStateListener

class IxmeRioPlayerViewPlayerStateListener(
    private val playerView: IxmeRioPlayerView
) : OnPlayerStateListener {

    override fun onStart() {
        playerView.errorImageView.visibility = View.INVISIBLE
        playerView.sessionStartedAtForRTC = System.currentTimeMillis()
        // The start time is recorded either way, but playing is reported only once the WebRTC
        // player is initialised.
        if (playerView.playerWebRTCView.isInitPlayer) {
            playerView.onIsPlayingChanged(true)
        }
    }

    override fun onStop() {
        // The session start time is reset before not-playing is reported.
        playerView.sessionStartedAtForRTC = 0
        playerView.onIsPlayingChanged(false)
    }
}
