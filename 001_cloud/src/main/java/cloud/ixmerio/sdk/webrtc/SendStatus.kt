/*
 * Sends one stats sample to the status API after a configured delay. A missing config, or an
 * enabled flag that is not exactly true, skips the send.
 */
package cloud.ixmerio.sdk.webrtc

import cloud.ixmerio.sdk.network.IxmeRioNetwork
import kotlinx.coroutines.delay

internal suspend fun IxmeRioWebRTCDirectStreamerActivity.sendStatus(data: IxmeRioWebRTCStatusData) {
    val config = IxmeRioNetwork.getStreamingConfig() ?: return
    if (config.androidStudioStatusApiCallEnabled != true) {
        return
    }
    // A null interval falls back to 100 ms; the wait is cancelled with the caller's scope.
    delay(config.androidStudioStatusApiCallInterval ?: 100L)
    viewModel.statusStream(deviceId, data)
}
