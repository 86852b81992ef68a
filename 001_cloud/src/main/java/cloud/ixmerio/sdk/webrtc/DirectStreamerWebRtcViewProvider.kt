/*
 * Finds the WebRTC streamer view in the streamer activity's layout each time it is invoked.
 */
package cloud.ixmerio.sdk.webrtc

internal class DirectStreamerWebRtcViewProvider(
    private val activity: IxmeRioWebRTCDirectStreamerActivity
): NonNullProvider<IxmeRioWebRTCStreamerView> {
    override fun invoke(): IxmeRioWebRTCStreamerView = activity.findViewById(R.id.directStreamerWebRTCView)
}
