package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

/**
 * Streaming protocol named in a `ready` call (query `protocol`); the streamer sends over WebRTC.
 */
@Keep
enum class IxmeRioStreamerProtocol {
    RTC,
}
