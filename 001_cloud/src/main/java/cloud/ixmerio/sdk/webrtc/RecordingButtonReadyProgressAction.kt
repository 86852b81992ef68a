/*
 * Callback that forwards each readiness progress response unchanged to the activity's view model
 * and holds no other state.
 */
package cloud.ixmerio.sdk.webrtc

import cloud.ixmerio.sdk.network.response.IxmeRioStreamerReadyResponse

internal class RecordingButtonReadyProgressAction(
    private val activity: IxmeRioWebRTCDirectStreamerActivity,
) : (IxmeRioStreamerReadyResponse) -> Unit {
    override fun invoke(response: IxmeRioStreamerReadyResponse) {
        activity.viewModel.readyProgress(response)
    }
}
