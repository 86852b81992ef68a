/*
 * Function object that holds one ready response and passes it to the activity view model's
 * readySuccess when invoked.
 */
package cloud.ixmerio.sdk.webrtc

import cloud.ixmerio.sdk.network.response.IxmeRioStreamerReadyResponse

class IxmeRioWebRTCStreamerActivityReadySuccessAction(private val activity: IxmeRioWebRTCStreamerActivity,private val response:IxmeRioStreamerReadyResponse) :
    () -> Unit {
    override fun invoke() {
        activity.viewModel.readySuccess(response)
    }
}
