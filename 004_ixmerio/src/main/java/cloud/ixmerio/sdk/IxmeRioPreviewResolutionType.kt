package cloud.ixmerio.sdk

import androidx.annotation.Keep

/**
 * Which stream a preview plays: PREVIEW the campaign's lighter preview stream (previewLiveUrl),
 * LIVE the full live stream (liveUrl).
 */
@Keep
enum class IxmeRioPreviewResolutionType {
    PREVIEW, LIVE
}
