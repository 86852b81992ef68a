/*
 * Forwards stream start and stop to the view model with the device id and the streamer view's
 * current stats value, and start also sends the rehearsal flag, which is false when streamerData
 * is null.
 */
package cloud.ixmerio.sdk.webrtc

class IxmeRioWebRTCStreamerActivityStreamListener (private val activity: IxmeRioWebRTCStreamerActivity): OnStreamListener {
    override fun onStart() {
        activity.viewModel.startStream(activity.deviceId, activity.streamerData?.isRehearsal ?: false, activity.streamerWebRTCView.getStatsLiveData().value)

    }
    override fun onStop(isUserCanceled:Boolean) {
        activity.viewModel.stopStream(activity.deviceId,isUserCanceled,activity.streamerWebRTCView.getStatsLiveData().value)
    }
}
