/*
 * Maps WebRTC start and stop to the activity. Start hides the error image, records the session
 * start time and reports playing only if the WebRTC view's player is initialised. Stop resets the
 * time to zero and always reports not playing.
 */
package cloud.ixmerio.sdk.webrtc

import android.view.View


internal class PlayerStateListener(private val activity: IxmeRioWebRTCPlayerActivity) : OnPlayerStateListener {
    override fun onStart() {
        activity.errorImageView.visibility = View.INVISIBLE
        activity.sessionStartedAtForRTC = System.currentTimeMillis()

        if (activity.playerWebRTCView.isInitPlayer) {
            activity.viewModel.onIsPlayingChanged(true)
        }
    }

    override fun onStop() {
        activity.sessionStartedAtForRTC = 0L
        activity.viewModel.onIsPlayingChanged(false)
    }
}
