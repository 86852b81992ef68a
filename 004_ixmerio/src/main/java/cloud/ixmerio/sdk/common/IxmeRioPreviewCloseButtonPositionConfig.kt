package cloud.ixmerio.sdk.common

import androidx.annotation.Keep

/**
 * The corner of the preview that its close button sits in. IxmeRioPreview places the button for
 * the top corners only; a bottom corner leaves it without edge constraints.
 */
@Keep
enum class IxmeRioPreviewCloseButtonPositionConfig {
    TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
}
