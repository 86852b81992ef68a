package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

/**
 * Orientation of the live video, worked out from its aspect ratio.
 */
@Keep
enum class IxmeRioPlayerLiveOrientation {
    PORTRAIT,
    LANDSCAPE,
}
