/*
 * Sends capture start and stop to the activity's timer check, skipping the check while the view
 * reports a retry count above zero.
 */
package cloud.ixmerio.sdk.webrtc

class IxmeRioWebRTCDirectStreamerActivityCaptureListener(
    private val activity: IxmeRioWebRTCDirectStreamerActivity,
) : OnCaptureListener {
    override fun onStart() {
        if(activity.directStreamerWebRTCView.getRetryCount() > 0) return
        activity.checkTimerStatus()
    }

    override fun onStop() {
        // Runs before the retry check, so sampling stats are cleared on every stop, retries
        // included.
        activity.samplingStats.clear()
        if(activity.directStreamerWebRTCView.getRetryCount() > 0) return
        activity.checkTimerStatus()
    }

}
