/*
 * Looks up the WebRTC statistics view by id in the activity on each call.
 */
package cloud.ixmerio.sdk.webrtc

internal class StatsViewProvider constructor(val activity: IxmeRioWebRTCStreamerActivity): () -> IxmeRioWebRTCStatsView {
    override fun invoke(): IxmeRioWebRTCStatsView {
        return activity.findViewById(R.id.webrtcStatsView)
    }
}
