/*
 * Pairs a WebRTC stats status with an optional elapsed time and serializes both to JSON through
 * Gson.
 */
package cloud.ixmerio.sdk.webrtc

import androidx.annotation.Keep
import com.google.gson.Gson

@Keep
data class IxmeRioDirectWebRTCStats(
    val status: IxmeRioWebRTCStatsType, val elapsedTime: Long?
) {
    fun toJson(): String {
        return Gson().toJson(this)
    }
}
