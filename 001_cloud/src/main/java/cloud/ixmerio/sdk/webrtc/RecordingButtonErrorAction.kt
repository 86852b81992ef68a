/*
 * Error callback that ignores the exception and only clears the activity's streamLock.
 */
package cloud.ixmerio.sdk.webrtc

internal class RecordingButtonErrorAction(
    private val activity: IxmeRioWebRTCDirectStreamerActivity,
) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        activity.streamLock.set(false)
    }
}
