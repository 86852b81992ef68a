package cloud.ixmerio.sdk.editor

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.annotation.StringRes
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.editor.R

/**
 * Look of the video editor's volume panel. Negative sizes mean "use the default".
 */
@Keep
data class IxmeRioVideoEditorCustomizeVolumeData(
    @JvmField var titleTextSize: Float = -1f,
    @ColorInt @JvmField var titleTextColor: Int = 0xffffffff.toInt(),
    @StringRes @JvmField var titleTextRes: Int = R.string.editor_header_headline_volume_ixmerio,
    @DrawableRes @JvmField var playButtonRes: Int = R.drawable.ic_editor_play_24px_ixmerio,
    @DrawableRes @JvmField var playButtonBackgroundRes: Int = R.drawable.rect_96000000_40radius_ixmerio,
    @DrawableRes @JvmField var pauseButtonRes: Int = R.drawable.ic_editor_pause_24px_ixmerio,
    @DrawableRes @JvmField var pauseButtonBackgroundRes: Int = R.drawable.rect_96000000_40radius_ixmerio,
    @StringRes @JvmField var confirmButtonTextRes: Int = R.string.editor_filter_done_ixmerio,
    @ColorInt @JvmField var confirmButtonTextColor: Int = 0xff000000.toInt(),
    @DrawableRes @JvmField var confirmButtonBackgroundRes: Int = R.drawable.selector_editor_done_button_ixmerio,
    @DrawableRes @JvmField var sliderBackgroundRes: Int = R.drawable.rect_32ffffff_40radius_ixmerio,
) {
    // A negative size means "use the default of 18".
    fun getTitleTextSize(): Float = if (titleTextSize < 0f) 18f else titleTextSize
}
