/*
 * Holds a dialog's styling: drawables for the confirm button, cancel button and background, the
 * two button text colors, and three text sizes. Constructor fields are public Java fields with
 * preset defaults. The sizes are body properties whose getters substitute a default while unset.
 */
package cloud.ixmerio.sdk.common

import android.graphics.Color

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.Keep

@Keep
data class IxmeRioCommonCustomizeDialogData(
    @JvmField @DrawableRes var confirmButtonBackgroundRes     : Int               = R.drawable.ic_common_rect_333333_10radius_ixmerio,
    @JvmField @ColorInt var confirmButtonTextColor        : Int               = Color.WHITE,
    @JvmField @DrawableRes var cancelButtonBackgroundRes      : Int               = R.drawable.ic_common_rect_transparent_ixmerio,
    @JvmField @ColorInt var cancelButtonTextColor         : Int               = Color.parseColor("#333333"),
    @JvmField @DrawableRes var backgroundRes                  : Int               = R.drawable.ic_common_rect_ffffff_radius_16dp_ixmerio
) {
    // Negative text sizes fall back to the built-in defaults.
    var titleTextSize                  : Float             = -1f
        get() = if(field < 0f) 17f else field

    /**
     * An unset value (-1) reads back as 14, but 0 stays 0 because only negative values fall back.
     */
    var contentTextSize                : Float             = -1f
        get() = if(field < 0f) 14f else field

    var buttonTextSize                 : Float             = -1f
        get() = if(field < 0f) 15f else field
}
