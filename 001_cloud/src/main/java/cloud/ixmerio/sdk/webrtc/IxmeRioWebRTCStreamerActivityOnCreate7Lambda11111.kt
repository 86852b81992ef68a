package cloud.ixmerio.sdk.webrtc

import cloud.ixmerio.sdk.network.response.IxmeRioStreamerReadyResponse

/**
 * Forwards each intermediate ready response to readyProgress.
 */
class IxmeRioWebRTCStreamerActivityOnCreate7Lambda11111 (private val activity: IxmeRioWebRTCStreamerActivity) :
    (IxmeRioStreamerReadyResponse) -> Unit {
    override fun invoke(response: IxmeRioStreamerReadyResponse) {
        activity.viewModel.readyProgress(response)
    }
}
