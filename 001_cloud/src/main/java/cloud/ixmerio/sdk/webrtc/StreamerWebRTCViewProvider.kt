/*
 * Returns the WebRTC streamer view found by id in the activity's content view.
 */
package cloud.ixmerio.sdk.webrtc

internal class StreamerWebRTCViewProvider constructor(val activity: IxmeRioWebRTCStreamerActivity): () -> IxmeRioWebRTCStreamerView {
    override fun invoke(): IxmeRioWebRTCStreamerView {
        return activity.findViewById(R.id.streamerWebRTCView)
    }
}
