/*
 * Finds the streamer pager RecyclerView by id in the activity on every invocation.
 */
package cloud.ixmerio.sdk.webrtc

import androidx.recyclerview.widget.RecyclerView

internal class StreamerPagerProvider constructor(val activity: IxmeRioWebRTCStreamerActivity): () -> RecyclerView {
    override fun invoke(): RecyclerView {
        return activity.findViewById(R.id.streamerWebRTCPager)
    }
}
