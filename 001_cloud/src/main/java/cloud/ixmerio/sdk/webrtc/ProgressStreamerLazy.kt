/*
 * Looks up the progress view that runs the ready countdown; the activity's content view must
 * already be set.
 */
package cloud.ixmerio.sdk.webrtc

internal class ProgressStreamerLazy(private val activity: IxmeRioWebRTCDirectStreamerActivity) : Function0<IxmeRioWebRTCDirectStreamerProgress> {
    override fun invoke(): IxmeRioWebRTCDirectStreamerProgress {
        return activity.findViewById(R.id.directStreamerProgress)
    }
}
