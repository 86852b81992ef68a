package cloud.ixmerio.sdk

import androidx.annotation.Keep

@Keep
class IxmeRioAnalytics {
    /**
     * Where a player was opened from. The landing URL carries it lowercased as "_from", e.g.
     * SDK_PREVIEW becomes "sdk_preview".
     */
    @Keep
    enum class From {
        SDK_DIRECT,
        SDK_PREVIEW,
    }
}
