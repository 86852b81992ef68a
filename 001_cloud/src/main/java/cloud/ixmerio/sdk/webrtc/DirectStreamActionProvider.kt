/*
 * Finds the stream action view in the activity layout; its nullable type allows for a missing
 * view.
 */
package cloud.ixmerio.sdk.webrtc

import android.view.View

internal class DirectStreamActionProvider(
    private val activity: IxmeRioWebRTCDirectStreamerActivity
): NonNullProvider<View?> {
    override fun invoke(): View? {
        return activity.findViewById(R.id.directStreamAction)
    }
}
