package cloud.ixmerio.sdk.common

import androidx.annotation.Keep

/**
 * How the video fills its view: whole video visible ([FIT]), view filled and cropped
 * ([CENTER_CROP]), or chosen from the video's shape ([AUTO]).
 */
@Keep
enum class IxmeRioResizeMode {
    FIT, CENTER_CROP, AUTO
}
