/*
 * Forwards the player's audio focus gains and losses to the activity's view model, but ignores
 * both events while the player is set to mix with others.
 */
package cloud.ixmerio.sdk.webrtc

import cloud.ixmerio.sdk.IxmeRioBasePlayer
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer

internal class AudioFocusChangeListener(private val activity: IxmeRioWebRTCPlayerActivity) : IxmeRioExoPlayer.OnAudioFocusChangeListener {
    override fun onGain() {
        if (IxmeRioBasePlayer.isMixWithOthers()) {
            return
        }
        activity.viewModel.gainAudioFocus(activity)
    }

    override fun onLoss() {
        if (IxmeRioBasePlayer.isMixWithOthers()) {
            return
        }
        activity.viewModel.lossAudioFocus(activity)
    }
}
