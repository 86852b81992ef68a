/*
 * Passed by the activity's stream button to `viewModel.ready` as its progress callback; every
 * response is handed to the view model the activity holds.
 */
package cloud.ixmerio.sdk.webrtc

import cloud.ixmerio.sdk.network.response.IxmeRioStreamerReadyResponse

/**
 * Forwards each intermediate ready response to readyProgress.
 */
class IxmeRioWebRTCStreamerActivityReadyProgressAction (private val activity: IxmeRioWebRTCStreamerActivity) :
    (IxmeRioStreamerReadyResponse) -> Unit {
    override fun invoke(response: IxmeRioStreamerReadyResponse) {
        activity.viewModel.readyProgress(response)
    }
}
