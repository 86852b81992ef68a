package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

/**
 * Insets default to zero, so an instance built with no arguments means no inset on any side.
 */
@Keep
data class IxmeRioShortformSafeArea(
    /**
     * 상단 안전 영역 여백 (기본값: 0)
     */
    val top: Int = 0,

    /**
     * 우측 안전 영역 여백 (기본값: 0)
     */
    val right: Int = 0,

    /**
     * 하단 안전 영역 여백 (기본값: 0)
     */
    val bottom: Int = 0,

    /**
     * 좌측 안전 영역 여백 (기본값: 0)
     */
    val left: Int = 0
) {
    /**
     * Copies each inset unchanged and matched by name, with no unit conversion or clamping.
     */
    internal fun toMessage(): IxmeRioShortformMessageOnChangedSafeArea = IxmeRioShortformMessageOnChangedSafeArea(
        top = top,
        right = right,
        bottom = bottom,
        left = left,
    )
}
