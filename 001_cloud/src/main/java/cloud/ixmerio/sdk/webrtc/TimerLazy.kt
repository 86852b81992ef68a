/*
 * Creates the stream timer for the activity the first time its timer field is used.
 */
package cloud.ixmerio.sdk.webrtc

internal class TimerLazy(private val activity: IxmeRioWebRTCDirectStreamerActivity) : Function0<IxmeRioWebRTCTimer> {
    override fun invoke(): IxmeRioWebRTCTimer {
        return IxmeRioWebRTCTimer(activity)
    }
}
