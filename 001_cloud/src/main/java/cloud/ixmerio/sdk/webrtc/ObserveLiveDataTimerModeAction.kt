package cloud.ixmerio.sdk.webrtc

/**
 * Timer callback while streaming: each tick's stats go to the studio page.
 */
internal class ObserveLiveDataTimerModeAction(
    private val activity: IxmeRioWebRTCDirectStreamerActivity,
) : (IxmeRioDirectWebRTCStats) -> Unit {
    override fun invoke(stats: IxmeRioDirectWebRTCStats) {
        activity.appInterface.onChangedStreamingStatus(stats)
    }
}
