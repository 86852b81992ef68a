/*
 * Supplies the activity's lazy productCount field by finding the TextView with id productCount.
 */
package cloud.ixmerio.sdk.webrtc

import android.widget.TextView

internal class ProductCountLazy(private val activity: IxmeRioWebRTCDirectStreamerActivity) : Function0<TextView> {
    override fun invoke(): TextView {
        return activity.findViewById(R.id.productCount)
    }
}
