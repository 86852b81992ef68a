/*
 * Callback that forwards a readiness failure to the activity's view model.
 */
package cloud.ixmerio.sdk.webrtc

internal class ObserveLiveDataReadyFailedAction(
    private val activity: IxmeRioWebRTCDirectStreamerActivity,
) : () -> Unit {
    override fun invoke() {
        activity.viewModel.readyFailed()
    }
}
