/*
 * Gives the activity's mute button as an ImageView, looking it up by id on each call.
 */
package cloud.ixmerio.sdk.webrtc

import android.widget.ImageView

internal class IxmeRioWebRTCDirectStreamerActivityMuteButtonLookup(
    private val activity: IxmeRioWebRTCDirectStreamerActivity,
) : () -> ImageView {
    override fun invoke(): ImageView {
        return activity.findViewById(R.id.muteButton)
    }

}
