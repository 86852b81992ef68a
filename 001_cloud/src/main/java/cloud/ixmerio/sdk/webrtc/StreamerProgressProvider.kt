/*
 * Returns the streamer progress view found by id in the activity's content view.
 */
package cloud.ixmerio.sdk.webrtc

internal class StreamerProgressProvider constructor(val activity: IxmeRioWebRTCStreamerActivity): () -> IxmeRioWebRTCStreamerProgress {
    override fun invoke(): IxmeRioWebRTCStreamerProgress {
        return activity.findViewById(R.id.streamerProgress)
    }
}
