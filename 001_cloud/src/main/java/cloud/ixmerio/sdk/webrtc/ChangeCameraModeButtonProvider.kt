/*
 * Finds the camera mode change button in the streamer activity's layout each time it is invoked.
 */
package cloud.ixmerio.sdk.webrtc

import android.view.View

internal class ChangeCameraModeButtonProvider(
    private val activity: IxmeRioWebRTCDirectStreamerActivity
): NonNullProvider<View> {
    override fun invoke(): View = activity.findViewById(R.id.changeCameraModeButton)
}
