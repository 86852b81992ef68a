package cloud.ixmerio.sdk

import androidx.annotation.Keep

/**
 * Width to height of the OS PIP window for portrait video; the player flips it for landscape
 * video (RATIO_2X3 gives 3:2). RATIO_9X16 is the default.
 */
@Keep
enum class IxmeRioPIPRatio {
    RATIO_1X1,
    RATIO_1X2,
    RATIO_2X3,
    RATIO_3X4,
    RATIO_9X16,
}
