package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

/**
 * The padding the page keeps its UI inside, in pixels.
 */
@Keep
internal data class IxmeRioShortformMessageOnChangedSafeArea(
    val top: Int,
    val right: Int,
    val bottom: Int,
    val left: Int,
) : IxmeRioShortformBaseMessage()
