/*
 * Forwards stats received in FAILED timer mode, unchanged, to the activity's app interface as a
 * streaming status change.
 */
package cloud.ixmerio.sdk.webrtc

internal class CheckTimerStatusFailedCallback(
    private val activity: IxmeRioWebRTCDirectStreamerActivity
): (IxmeRioDirectWebRTCStats) -> Unit {
    override fun invoke(stats: IxmeRioDirectWebRTCStats) {
        activity.appInterface.onChangedStreamingStatus(stats)
    }
}
