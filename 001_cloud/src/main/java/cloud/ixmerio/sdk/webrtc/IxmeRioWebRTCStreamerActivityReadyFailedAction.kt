/*
 * Function object that calls the activity view model's readyFailed when invoked.
 */
package cloud.ixmerio.sdk.webrtc

class IxmeRioWebRTCStreamerActivityReadyFailedAction(private val activity: IxmeRioWebRTCStreamerActivity) :
    () -> Unit {
    override fun invoke() {
        activity.viewModel.readyFailed()
    }
}
