/*
 * Holds the resource ids, colours and sizes the video editor's main screen applies to its header,
 * player, trim bar and tool buttons. Two getters turn the -1 defaults into real values when read:
 * the title size becomes 18 and the player radius becomes 20dp, measured with the context stored
 * in IxmeRioCommon.atomicContext. Every field is a public mutable JVM field, so whoever reads it
 * sees the last value written.
 */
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
 * Look of the video editor's main screen: header, trim bar and the tool buttons. Negative sizes
 * and radii mean "use the default".
 */
@Keep
data class IxmeRioVideoEditorCustomizeMainData(
    @JvmField var videoPlayerRadius: Float = -1f,
    @JvmField var titleTextSize: Float = -1f,
    @ColorInt @JvmField var titleTextColor: Int = 0xffffffff.toInt(),
    @StringRes @JvmField var titleTextRes: Int = R.string.editor_title_video_editor_ixmerio,
    @DrawableRes @JvmField var backButtonRes: Int = R.drawable.ic_editor_cancel_ixmerio,
    @DrawableRes @JvmField var backButtonBackgroundRes: Int = R.drawable.rect_96000000_40radius_ixmerio,
    @DrawableRes @JvmField var closeButtonRes: Int = R.drawable.ic_editor_cancel_ixmerio,
    @DrawableRes @JvmField var closeButtonBackgroundRes: Int = R.drawable.rect_96000000_40radius_ixmerio,
    @DrawableRes @JvmField var playButtonRes: Int = R.drawable.ic_editor_play_24px_ixmerio,
    @DrawableRes @JvmField var pauseButtonRes: Int = R.drawable.ic_editor_pause_24px_ixmerio,
    @StringRes @JvmField var confirmButtonTextRes: Int = R.string.editor_filter_done_ixmerio,
    @ColorInt @JvmField var confirmButtonTextColor: Int = 0xff000000.toInt(),
    @DrawableRes @JvmField var confirmButtonBackgroundRes: Int = R.drawable.selector_editor_done_button_ixmerio,
    @ColorInt @JvmField var trimColor: Int = 0xffffffff.toInt(),
    @ColorInt @JvmField var trimHandleColor: Int = 0xff000000.toInt(),
    @DrawableRes @JvmField var videoCropButtonRes: Int = R.drawable.ic_editor_crop_ixmerio,
    @DrawableRes @JvmField var videoCropButtonBackgroundRes: Int = R.drawable.rect_96000000_40radius_ixmerio,
    @DrawableRes @JvmField var videoFilterButtonRes: Int = R.drawable.ic_editor_filter_ixmerio,
    @DrawableRes @JvmField var videoFilterButtonBackgroundRes: Int = R.drawable.rect_96000000_40radius_ixmerio,
    @DrawableRes @JvmField var videoPlaybackSpeedButtonRes: Int = R.drawable.ic_editor_speed_ixmerio,
    @DrawableRes @JvmField var videoPlaybackSpeedButtonBackgroundRes: Int = R.drawable.rect_96000000_40radius_ixmerio,
    @DrawableRes @JvmField var videoVolumeButtonRes: Int = R.drawable.ic_editor_unmute_ixmerio,
    @DrawableRes @JvmField var videoVolumeButtonBackgroundRes: Int = R.drawable.rect_96000000_40radius_ixmerio,
) {
    // A negative size means "use the default of 18".
    fun getTitleTextSize(): Float = if (titleTextSize < 0f) 18f else titleTextSize

    // A negative radius means "use 20dp", or 0 when no context is available.
    fun getVideoPlayerRadius(): Float {
        // The test is on the sign only, so 0 is kept as an explicit radius (square corners) and
        // only negative values fall back.
        if (videoPlayerRadius < 0f) {
            // The fallback depends on whether IxmeRioCommon.atomicContext holds a context at the
            // moment of the call, so the same unset field can give 0f at one call and 20dp at a
            // later one.
            val context: Context = IxmeRioCommon.atomicContext.get() ?: return 0f
            // The 20 goes through the toDp extension with that context, so the pixel result
            // follows the device's display metrics rather than being a fixed number.
            return 20.toDp(context)
        }
        // A value of 0 or more is returned exactly as given, with no dp conversion, so 8f stays 8f
        // pixels.
        return videoPlayerRadius
    }
}
