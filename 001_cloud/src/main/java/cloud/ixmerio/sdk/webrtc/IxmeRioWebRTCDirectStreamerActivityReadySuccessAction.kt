/*
 * Holds a ready response from construction and passes it to the view model's readySuccess each
 * time it is invoked.
 */
package cloud.ixmerio.sdk.webrtc

import cloud.ixmerio.sdk.network.response.IxmeRioStreamerReadyResponse

internal class IxmeRioWebRTCDirectStreamerActivityReadySuccessAction(
    private val activity: IxmeRioWebRTCDirectStreamerActivity,
    private val response: IxmeRioStreamerReadyResponse,
) : () -> Unit {
    override fun invoke() {
        activity.viewModel.readySuccess(response)
    }

}
