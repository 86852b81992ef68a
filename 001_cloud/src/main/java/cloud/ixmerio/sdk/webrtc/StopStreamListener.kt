/*
 * Maps the streamer stop callbacks onto the view model: endStream calls readyFailed, and
 * endCampaign ends the campaign with the activity.
 */
package cloud.ixmerio.sdk.webrtc

import cloud.ixmerio.sdk.streamer.IxmeRioStreamerStopStreamListener

internal class StopStreamListener(private val activity: IxmeRioWebRTCDirectStreamerActivity) : IxmeRioStreamerStopStreamListener {
    override fun endStream() {
        activity.viewModel.readyFailed()
    }

    override fun endCampaign() {
        activity.viewModel.endCampaign(activity)
    }
}
