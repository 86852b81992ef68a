/*
 * Starts streaming: runs the timer with a timer-mode callback, starts the campaign for the
 * activity's device, selects the direct-stream control, then clears streamLock after one second.
 */
package cloud.ixmerio.sdk.webrtc

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ObserveLiveDataStartAction(
    private val activity: IxmeRioWebRTCDirectStreamerActivity,
) : () -> Unit {
    override fun invoke() {
        activity.timer.start()
        activity.timer.setTimerMode(callback = ObserveLiveDataTimerModeAction(activity))
        activity.viewModel.startCampaign(activity, activity.deviceId, false) {
            // The started-streaming notice to the app interface is posted on the Main dispatcher.
            activity.lifecycleScope.launch(Dispatchers.Main) {
                activity.appInterface.onStartedStreaming()
            }
        }
        activity.directStreamAction.isSelected = true

        activity.lifecycleScope.launch {
            delay(1000)
            activity.streamLock.set(false)
        }
    }
}
