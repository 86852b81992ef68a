/*
 * Connects the chat input dialog to the player activity: typed messages go to the view model, and
 * the keyboard's position becomes a bottom margin for the chat list. When the keyboard shows, the
 * dialog reports a screen height and a bottom coordinate. onShowKeyboard compares these with the
 * real and usable display heights and with the navigation bar, status bar and notch sizes. It
 * picks a correction by orientation and API level, then converts the pixel result to dp for the
 * view model.
 */
package cloud.ixmerio.sdk

import android.content.res.Configuration
import android.os.Build
import android.util.DisplayMetrics
import cloud.ixmerio.sdk.common.chat.IxmeRioChatInputDialog
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.getNotchHeight
import cloud.ixmerio.sdk.common.extension.getSoftNavigationHeight
import cloud.ixmerio.sdk.common.extension.getStatusBarHeight

internal class BasePlayerChatInputListener(private val activity: IxmeRioBasePlayerActivity) : IxmeRioChatInputDialog.Listener {
    override fun getMessageCallback(): (String) -> Unit {
        // A new lambda is returned on each call, and every string the dialog passes to it is sent
        // as a chat message.
        return {
            activity.viewModel.sendChatMessage(it)
        }
    }

    override fun onShowKeyboard(screenHeight: Int, bottom: Int) {
        val displayMetricsHeight = activity.resources.displayMetrics.heightPixels
        val density = activity.resources.displayMetrics.density
        // API 30 and above read the current window bounds, and older levels read the real display
        // metrics; the gap between this and the usable height is compared with the navigation bar
        // height below.
        val realScreenHeight = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.windowManager.currentWindowMetrics.bounds.bottom
        } else {
            val dm = DisplayMetrics()
            activity.windowManager.defaultDisplay.getRealMetrics(dm)
            dm.heightPixels
        }
        debugIxmeRioLog("realScreenHeight=$realScreenHeight,displayMetricsHeight=$displayMetricsHeight, screenHeight=$screenHeight, (displayMetricsHeight-screenHeight)=${displayMetricsHeight-screenHeight}, bottom=$bottom, soft=${activity.getSoftNavigationHeight()}, status=${activity.getStatusBarHeight()}, notch=${activity.getNotchHeight()}")
        // Keyboard offset in dp, corrected for navigation bar, status bar and notch per orientation
        val heightUsingOffset = if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Example: landscape, real height 1080, bottom 700, density 2.0, notch present gives
            // (1080 - 700) / 2 = 190 dp.
            if( (realScreenHeight - displayMetricsHeight) == activity.getSoftNavigationHeight()) {
                if (activity.getNotchHeight() > 0) {
                    ((realScreenHeight - bottom) / density).toInt()
                } else if(activity.getSoftNavigationHeight() >= activity.getStatusBarHeight()){
                    ((screenHeight - bottom + activity.getStatusBarHeight()) / density).toInt()
                } else {
                    ((screenHeight - bottom) / density).toInt()
                }
            } else {
                ((realScreenHeight - bottom - activity.getStatusBarHeight()) / density).toInt()
            }
        } else {
            debugIxmeRioLog("Android OS:" + android.os.Build.VERSION.RELEASE + ", SDK_INT:" + Build.VERSION.SDK_INT)
            // API 29 and below also send the raw measurements to the app log before correcting.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                IxmeRioBasePlayer.logInternal(
                    "IxmeRioLogType.APP",
                    "realScreenHeight=$realScreenHeight,displayMetricsHeight=$displayMetricsHeight, screenHeight=$screenHeight, bottom=$bottom, soft=${
                        activity.getSoftNavigationHeight()
                    }, status=${activity.getStatusBarHeight()}, notch=${activity.getNotchHeight()}"
                )
                // Only the navigation bar's excess over the status bar is subtracted; screenHeight
                // 2000, bottom 1200, nav 120, status 60, density 3 gives 740 / 3, truncated to 246
                // dp.
                if (activity.getSoftNavigationHeight() > 0) {
                    ((screenHeight - bottom - (activity.getSoftNavigationHeight() - activity.getStatusBarHeight())) / density).toInt()
                } else {
                    ((screenHeight - bottom - activity.getStatusBarHeight()) / density).toInt()
                }
            } else {
                // The status bar height is subtracted only when no notch is reported.
                if (activity.getNotchHeight() > 0) {
                    ((screenHeight - bottom) / density).toInt()
                } else {
                    ((screenHeight - bottom - activity.getStatusBarHeight()) / density).toInt()
                }
            }
        }
        // toInt truncates toward zero, and negative results are not clamped before they become the
        // margin.
        activity.viewModel.setChatListMarginBottom(heightUsingOffset)
    }
}
