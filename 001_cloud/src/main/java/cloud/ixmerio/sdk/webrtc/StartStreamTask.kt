/*
 * Forwards the streamer start callbacks to the activity's view model, passing along the activity's
 * device id.
 */
package cloud.ixmerio.sdk.webrtc

import cloud.ixmerio.sdk.streamer.IxmeRioStreamerStartStreamListener

class StartStreamTask internal constructor(private val activity: IxmeRioWebRTCStreamerActivity): IxmeRioStreamerStartStreamListener {
    override fun startStream() {
        activity.viewModel.ready(activity.deviceId)
    }

    override fun startCampaign() {
        // When the activity has no streamer data, the campaign starts as a non-rehearsal.
        activity.viewModel.startCampaign(activity, activity.deviceId, activity.streamerData?.isRehearsal ?: false)
    }
}
