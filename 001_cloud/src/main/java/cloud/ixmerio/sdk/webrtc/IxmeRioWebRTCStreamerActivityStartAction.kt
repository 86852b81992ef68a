/*
 * Starts the stats view at once, then launches a lifecycle-scoped coroutine that clears streamLock
 * after one second, without making invoke wait for it.
 */
package cloud.ixmerio.sdk.webrtc

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IxmeRioWebRTCStreamerActivityStartAction(private val activity: IxmeRioWebRTCStreamerActivity) :
    () -> Unit {
    override fun invoke() {
        activity.statsView.start()

        activity.lifecycleScope.launch {
            delay(1000)
            activity.streamLock.set(false)
        }
    }
}
