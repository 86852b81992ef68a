/*
 * Reacts to capture start and stop by setting the stats view to FAILED when the network check
 * fails and to NORMAL otherwise, posting each change on the main dispatcher through the activity's
 * lifecycle scope. Both callbacks skip the update while the streamer view reports a retry count
 * above zero.
 */
package cloud.ixmerio.sdk.webrtc

import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class IxmeRioWebRTCStreamerActivityCaptureListener (private val activity: IxmeRioWebRTCStreamerActivity): OnCaptureListener {
    override fun onStart() {
        if(activity.streamerWebRTCView.getRetryCount() > 0) return
        if(!IxmeRioNetworkChecker.isConnect(activity)) {
            activity.lifecycleScope.launch(Dispatchers.Main) {
                activity.statsView.setStats(IxmeRioWebRTCStatsType.FAILED)
            }
        }else{
            activity.lifecycleScope.launch(Dispatchers.Main) {
                activity.statsView.setStats(IxmeRioWebRTCStatsType.NORMAL)
            }
        }
    }
    override fun onStop() {
        // Sampled stats are cleared before the retry check, so they are emptied even while a retry
        // is running.
        activity.samplingStats.clear()
        if(activity.streamerWebRTCView.getRetryCount() > 0) return
        if(!IxmeRioNetworkChecker.isConnect(activity)) {
            activity.lifecycleScope.launch(Dispatchers.Main) {
                activity.statsView.setStats(IxmeRioWebRTCStatsType.FAILED)
            }
        }else{
            activity.lifecycleScope.launch(Dispatchers.Main) {
                activity.statsView.setStats(IxmeRioWebRTCStatsType.NORMAL)
            }
        }
    }
}
