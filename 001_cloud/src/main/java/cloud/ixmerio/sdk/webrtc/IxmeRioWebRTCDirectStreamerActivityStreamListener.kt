/*
 * Reports stream start and stop to the view model with the device id and the current value of the
 * view's stats LiveData, which can be null. Start also triggers the timer check.
 */
package cloud.ixmerio.sdk.webrtc

class IxmeRioWebRTCDirectStreamerActivityStreamListener(
    private val activity: IxmeRioWebRTCDirectStreamerActivity,
) : OnStreamListener {
    override fun onStart() {
        activity.viewModel.startStream(
            activity.deviceId,
            false,
            activity.directStreamerWebRTCView.getStatsLiveData().value
        )
        // Runs after the view model has been told the stream started.
        activity.checkTimerStatus()
    }

    override fun onStop(isUserCanceled: Boolean) {
        activity.viewModel.stopStream(
            activity.deviceId,
            isUserCanceled,
            activity.directStreamerWebRTCView.getStatsLiveData().value
        )
    }

}
