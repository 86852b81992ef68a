/*
 * Looks up the activity's product button by id each time it is invoked.
 */
package cloud.ixmerio.sdk.webrtc

import android.view.View

internal class ProductButtonLookup(
    private val activity: IxmeRioWebRTCDirectStreamerActivity,
) : () -> View {
    override fun invoke(): View {
        return activity.findViewById(R.id.productButton)
    }
}
