/*
 * Holds the styling of the cover picker screen: text sizes, radii, string, drawable and color
 * resources for the title, back, confirm and camera-roll buttons, the crop frame and the slider.
 * Most fields are read directly. The four sizes that use a negative sentinel are read through
 * getter functions that substitute defaults: a raw 18 for the title, and 20, 8 and 4 passed
 * through toDp with the shared atomicContext for the player, slider and thumb radii. The slider
 * fields are vals, fixed at construction.
 */
package cloud.ixmerio.sdk.editor

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.annotation.StringRes
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.toDp

// Negative sizes and radii mean "use the default value".
@Keep
data class IxmeRioCoverPickerCustomizeData(
    @JvmField var videoPlayerRadius: Float = -1f,
    @JvmField var titleTextSize: Float = -1f,
    @StringRes @JvmField var titleTextRes: Int = R.string.editor_title_cover_picker_ixmerio,
    @ColorInt @JvmField var titleTextColor: Int = Color.WHITE,
    @DrawableRes @JvmField var backButtonRes: Int = R.drawable.ic_editor_cancel_ixmerio,
    @DrawableRes @JvmField var backButtonBackgroundRes: Int = R.drawable.rect_96000000_40radius_ixmerio,
    @StringRes @JvmField var confirmButtonTextRes: Int = R.string.editor_cover_picker_done_ixmerio,
    @ColorInt @JvmField var confirmButtonTextColor: Int = Color.parseColor("#333333"),
    @DrawableRes @JvmField var confirmButtonBackgroundRes: Int = R.drawable.rect_ffffff_40radius_ixmerio,
    @StringRes @JvmField var cameraRollButtonTextRes: Int = R.string.editor_button_add_camera_roll_ixmerio,
    @ColorInt @JvmField var cameraRollButtonTextColor: Int = Color.parseColor("#333333"),
    @DrawableRes @JvmField var cameraRollButtonBackgroundRes: Int = R.drawable.selector_editor_upload_button_ixmerio,
    @ColorInt @JvmField var cropColor: Int = Color.WHITE,
    @JvmField val sliderRadius: Float = -1f,
    @ColorInt @JvmField val sliderThumbColor: Int = Color.WHITE,
    @JvmField val sliderThumbRadius: Float = -1f,
) {
    fun getVideoPlayerRadius(): Float {
        if (videoPlayerRadius < 0f) {
            val context = IxmeRioCommon.atomicContext.get() ?: return 0f
            return 20.toDp(context)
        }
        return videoPlayerRadius
    }

    /**
     * Unlike the radii, this default is a plain 18 with no toDp step and no context: -1 gives 18,
     * and 14 stays 14.
     */
    fun getTitleTextSize(): Float {
        return if (titleTextSize < 0f) {
            18f
        } else {
            titleTextSize
        }
    }

    /**
     * Same fallback rule as the player radius, using 8.toDp(context), and 0 without a context.
     */
    fun getSliderRadius(): Float {
        if (sliderRadius < 0f) {
            val context = IxmeRioCommon.atomicContext.get() ?: return 0f
            return 8.toDp(context)
        }
        return sliderRadius
    }

    /**
     * Default thumb radius is 4.toDp(context), or 0 if atomicContext holds nothing.
     */
    fun getSliderThumbRadius(): Float {
        if (sliderThumbRadius < 0f) {
            val context = IxmeRioCommon.atomicContext.get() ?: return 0f
            return 4.toDp(context)
        }
        return sliderThumbRadius
    }
}
