/*
 * Supplies the reset-zoom TextView by id; adjustZoom shows it for any zoom other than 1.
 */
package cloud.ixmerio.sdk.webrtc

import android.widget.TextView

internal class ResetZoomButtonLazy(private val activity: IxmeRioWebRTCDirectStreamerActivity) : Function0<TextView> {
    override fun invoke(): TextView {
        return activity.findViewById(R.id.resetZoomButton)
    }
}
