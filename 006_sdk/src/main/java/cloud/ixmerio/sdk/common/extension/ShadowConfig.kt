package cloud.ixmerio.sdk.common.extension

import android.graphics.BlurMaskFilter
import androidx.annotation.Keep

/**
 * The drop shadow that [applyButtonShadow] draws under a button: blur radius and offsets in
 * pixels, shadow colour and blur style, and an optional colour the button shape is tinted with.
 */
@Keep
data class ShadowConfig(
    val blur: Float,
    val offsetX: Float,
    val offsetY: Float,
    val color: Int,
    val blurStyle: BlurMaskFilter.Blur,
    val buttonColor: Int? = null
)
