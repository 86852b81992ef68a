package cloud.ixmerio.sdk.common.extension

import androidx.annotation.Keep

/**
 * The corner of its parent that an overlay (badge, text box) is placed in.
 */
@Keep
enum class IxmeRioAlignment {
    TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
}
