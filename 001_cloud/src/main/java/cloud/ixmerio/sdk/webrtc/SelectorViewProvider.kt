/*
 * Looks up the camera selector view by id in the activity's content view on each invocation.
 */
package cloud.ixmerio.sdk.webrtc

internal class SelectorViewProvider constructor(val activity: IxmeRioWebRTCStreamerActivity): () -> IxmeRioWebRTCCameraSelectorView {
    override fun invoke(): IxmeRioWebRTCCameraSelectorView {
        return activity.findViewById(R.id.cameraSelectorView)
    }
}
