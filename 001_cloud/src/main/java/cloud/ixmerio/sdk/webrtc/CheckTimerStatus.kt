/*
 * Sets the timer's stats mode from current connectivity: FAILED when the network checker reports
 * no connection, otherwise NORMAL. Either callback passes the stats on to the app interface.
 */
package cloud.ixmerio.sdk.webrtc

import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkChecker

internal fun IxmeRioWebRTCDirectStreamerActivity.checkTimerStatus() {
    val activity = this
    if (!IxmeRioNetworkChecker.isConnect(activity)) {
        activity.timer.setTimerMode(IxmeRioWebRTCStatsType.FAILED, CheckTimerStatusFailedCallback(activity))
    } else {
        activity.timer.setTimerMode(IxmeRioWebRTCStatsType.NORMAL, CheckTimerStatusNormalCallback(activity))
    }
}
