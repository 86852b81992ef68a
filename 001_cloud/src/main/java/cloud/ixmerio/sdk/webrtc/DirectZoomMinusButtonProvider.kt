/*
 * Finds the zoom minus image button in the streamer activity's layout on every invocation.
 */
package cloud.ixmerio.sdk.webrtc

import android.widget.ImageView

internal class DirectZoomMinusButtonProvider(
    private val activity: IxmeRioWebRTCDirectStreamerActivity
): NonNullProvider<ImageView> {
    override fun invoke(): ImageView = activity.findViewById(R.id.zoomMinus)
}
