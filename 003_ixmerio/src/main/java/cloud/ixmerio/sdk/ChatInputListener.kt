/*
 * Listens to the chat input dialog, turning where the keyboard sits into a bottom margin for the
 * activity's chat list, and hands sent messages to a ChatMessageCallback. The margin compares
 * three heights: the real display height, the usable display height from displayMetrics, and the
 * screenHeight the dialog reports. It then corrects that result by the status bar, notch and soft
 * navigation heights, depending on orientation and Android version. The value is then passed to
 * the activity's view model.
 */
package cloud.ixmerio.sdk

import android.content.res.Configuration
import android.os.Build
import android.util.DisplayMetrics

import cloud.ixmerio.sdk.common.chat.IxmeRioChatInputDialog
import cloud.ixmerio.sdk.common.extension.getNotchHeight
import cloud.ixmerio.sdk.common.extension.getSoftNavigationHeight
import cloud.ixmerio.sdk.common.extension.getStatusBarHeight
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog

internal class ChatInputListener(
    private val activity: IxmeRioPlayerActivity
) : IxmeRioChatInputDialog.Listener {
    /**
     * Each call builds a new ChatMessageCallback bound to this activity.
     */
    override fun getMessageCallback(): (String) -> Unit = ChatMessageCallback(activity)

    override fun onShowKeyboard(screenHeight: Int, bottom: Int) {
        val displayMetricsHeight = activity.resources.displayMetrics.heightPixels
        val density = activity.resources.displayMetrics.density
        // From API 30, the height is the bottom of the current window bounds. Before that, the
        // deprecated getRealMetrics gives the full display height, including system bars that
        // heightPixels may leave out.
        val realScreenHeight = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.windowManager.currentWindowMetrics.bounds.bottom
        } else {
            val displayMetrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.getRealMetrics(
                displayMetrics
            )
            displayMetrics.heightPixels
        }
        debugIxmeRioLog("realScreenHeight=$realScreenHeight,displayMetricsHeight=$displayMetricsHeight, screenHeight=$screenHeight, (displayMetricsHeight-screenHeight)=${displayMetricsHeight - screenHeight}, bottom=$bottom, soft=${activity.getSoftNavigationHeight()}, status=${activity.getStatusBarHeight()}, notch=${activity.getNotchHeight()}")
        // Every branch divides pixels by density and truncates, so the margin is in dp, and the
        // first branch that matches wins. For example, in landscape with real 1080, usable 1000,
        // nav 120, bottom 700, status 60 and density 2, the gap of 80 is not 120, so the margin is
        // (1080-700-60)/2 = 160.
        val marginBottom = if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //landscape
            if (realScreenHeight - displayMetricsHeight != activity.getSoftNavigationHeight()) {
                ((realScreenHeight - bottom - activity.getStatusBarHeight()) / density).toInt()
            } else if(activity.getNotchHeight() > 0){
                ((realScreenHeight - bottom) / density).toInt()
            } else if(activity.getSoftNavigationHeight() >= activity.getStatusBarHeight()){
                (((screenHeight - bottom) + activity.getStatusBarHeight()) / density).toInt()
            } else {
                ((screenHeight - bottom) / density).toInt()
            }
        } else {
            //portrait
            debugIxmeRioLog("Android OS:" + Build.VERSION.RELEASE + ", SDK_INT:" + Build.VERSION.SDK_INT)
            // Up to Android 10, when a soft nav bar exists, nav minus status is subtracted. For
            // example, with screenHeight 2000, bottom 1200, nav 120, status 80 and density 2.5,
            // the margin is (2000-1200-40)/2.5 = 304.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                IxmeRio.logInternal("IxmeRioLogType.APP", "realScreenHeight=$realScreenHeight,displayMetricsHeight=$displayMetricsHeight, screenHeight=$screenHeight, bottom=$bottom, soft=${activity.getSoftNavigationHeight()}, status=${activity.getStatusBarHeight()}, notch=${activity.getNotchHeight()}")
                (if (activity.getSoftNavigationHeight() > 0) (screenHeight - bottom - (activity.getSoftNavigationHeight() - activity.getStatusBarHeight())) / density else (screenHeight - bottom - activity.getStatusBarHeight()) / density).toInt()
            } else {
                // On later versions, a notch means the status bar height is not subtracted.
                if(activity.getNotchHeight() > 0){
                    ((screenHeight - bottom) / density).toInt()
                } else {
                    ((screenHeight - bottom - activity.getStatusBarHeight()) / density).toInt()
                }
            }
        }
        activity.viewModel.setChatListMarginBottom(marginBottom)
    }
}
