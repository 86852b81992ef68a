/*
 * Connection states shown by the stats view's icon and label.
 */
package cloud.ixmerio.sdk.webrtc

import androidx.annotation.Keep

@Keep
enum class IxmeRioWebRTCStatsType {

    NORMAL,
    FRAME_DROPPED,
    FAILED,
    RETRY,

}
