package cloud.ixmerio.sdk.webrtc

import cloud.ixmerio.sdk.streamer.IxmeRioStreamerStopStreamListener

/**
 * Maps the streamer stop callbacks onto the view model: ending the stream reuses readyFailed, and
 * ending the campaign passes the activity along.
 */
class StopStreamTask internal constructor(private val activity: IxmeRioWebRTCStreamerActivity):
    IxmeRioStreamerStopStreamListener {
    override fun endStream() {
        activity.viewModel.readyFailed()
    }

    override fun endCampaign() {
        activity.viewModel.endCampaign(activity)
    }
}
