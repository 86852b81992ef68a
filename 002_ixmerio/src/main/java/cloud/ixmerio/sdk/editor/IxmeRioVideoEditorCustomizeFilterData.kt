/*
 * Holds mutable appearance settings for the video editor's filter screen, defaulting to the SDK's
 * own strings, drawables and colors. Fields are exposed directly to Java, while the title size and
 * filter radius use negative sentinel values that only the two getters resolve into defaults, so
 * readers should go through those getters rather than the raw fields.
 */
package cloud.ixmerio.sdk.editor

import android.content.Context

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.annotation.StringRes

import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.toDp

@Keep
data class IxmeRioVideoEditorCustomizeFilterData(
    @JvmField
    var titleTextSize : Float = -1f,
    @JvmField
    @ColorInt
    var titleTextColor: Int = 0xffffffff.toInt(),
    @JvmField
    @StringRes
    var titleTextRes: Int = R.string.editor_header_headline_filter_ixmerio,
    @JvmField
    @DrawableRes
    var playButtonRes: Int = R.drawable.ic_editor_play_24px_ixmerio,
    @JvmField
    @DrawableRes
    var playButtonBackgroundRes: Int = R.drawable.rect_96000000_40radius_ixmerio,
    @JvmField
    @DrawableRes
    var pauseButtonRes: Int = R.drawable.ic_editor_pause_24px_ixmerio,
    @JvmField
    @DrawableRes
    var pauseButtonBackgroundRes: Int = R.drawable.rect_96000000_40radius_ixmerio,
    @JvmField
    @StringRes
    var confirmButtonTextRes: Int = R.string.editor_filter_done_ixmerio,
    @JvmField
    @ColorInt
    var confirmButtonTextColor: Int = 0xff000000.toInt(),
    @JvmField
    @DrawableRes
    var confirmButtonBackgroundRes: Int = R.drawable.selector_editor_done_button_ixmerio,
    @JvmField
    @DrawableRes
    var sliderBackgroundRes: Int = R.drawable.rect_32ffffff_40radius_ixmerio,

    @JvmField
    var filterRadius: Float = -1f,
    @JvmField
    @DrawableRes
    var filterSelectorRes: Int = R.drawable.bg_editor_select_filter_ixmerio
) {
    // A negative size means "use the default of 18".
    fun getTitleTextSize(): Float {
        var result = titleTextSize
        // Only strictly negative values fall back: -1f gives 18f, while 0f is returned as 0f.
        if(result < 0f){
            result = 18f
        }
        return result
    }

    // A negative radius means "use 12dp", or 0 when no context is available.
    fun getFilterRadius(): Float {
        var result = filterRadius
        if(result < 0f){
            // The context is read on every call, so the radius changes from 0 to 12dp once a
            // context becomes available.
            val context: Context? = IxmeRioCommon.atomicContext.get()
            result = context?.let { 12.toDp(it) } ?: 0f
        }
        return result
    }
}
