/*
 * Implements the streamer start callbacks on top of the activity's view model. startStream reruns
 * the ready handshake with only the device id. startCampaign starts the campaign and, on
 * completion, tells the page that streaming has started.
 */
package cloud.ixmerio.sdk.webrtc

import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.streamer.IxmeRioStreamerStartStreamListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class StartStreamListener(private val activity: IxmeRioWebRTCDirectStreamerActivity) : IxmeRioStreamerStartStreamListener {
    override fun startStream() {
        activity.viewModel.ready(activity.deviceId)
    }

    override fun startCampaign() {
        activity.viewModel.startCampaign(activity, activity.deviceId, false) {
            // The page is told on the main dispatcher, whichever thread the view model's callback
            // runs on.
            activity.lifecycleScope.launch(Dispatchers.Main) {
                activity.appInterface.onStartedStreaming()
            }
        }
    }
}
