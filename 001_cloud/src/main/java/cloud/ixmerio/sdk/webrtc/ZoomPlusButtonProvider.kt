/*
 * Fetches the activity's zoom-plus button view by id on each invocation.
 */
package cloud.ixmerio.sdk.webrtc

import android.view.View

internal class ZoomPlusButtonProvider constructor(val activity: IxmeRioWebRTCStreamerActivity): () -> View {
    override fun invoke(): View {
        return activity.findViewById(R.id.zoomPlus)
    }
}
