/*
 * Looks up the camera selector view in the streamer activity's layout each time it is invoked.
 */
package cloud.ixmerio.sdk.webrtc

internal class DirectCameraSelectorViewProvider(
    private val activity: IxmeRioWebRTCDirectStreamerActivity
): NonNullProvider<IxmeRioWebRTCCameraSelectorView> {
    override fun invoke(): IxmeRioWebRTCCameraSelectorView = activity.findViewById(R.id.directCameraSelectorView)
}
