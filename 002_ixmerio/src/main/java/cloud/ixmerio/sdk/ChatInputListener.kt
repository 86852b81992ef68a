/*
 * Turns the chat input dialog's keyboard-shown report into a bottom margin in dp for the chat list
 * and passes it to the activity's presenter. onShowKeyboard reads the usable display height and
 * density, plus the real display height. On Android R and later the real height comes from window
 * bounds, and on older versions from real display metrics. It then picks a formula by orientation,
 * API level and the notch, soft navigation and status bar heights. It subtracts the reported
 * bottom and the chosen insets, then divides by density. Typed messages go to the callback the
 * activity supplies.
 */
package cloud.ixmerio.sdk

import android.content.res.Configuration
import android.os.Build
import android.util.DisplayMetrics
import cloud.ixmerio.logger.IxmeRioLogType
import cloud.ixmerio.sdk.common.chat.IxmeRioChatInputDialog
import cloud.ixmerio.sdk.common.extension.getNotchHeight
import cloud.ixmerio.sdk.common.extension.getSoftNavigationHeight
import cloud.ixmerio.sdk.common.extension.getStatusBarHeight
import cloud.ixmerio.sdk.extension.debug

internal class ChatInputListener(private val activity:VideoViewActivity):IxmeRioChatInputDialog.Listener{
    override val messageCallback: (String) -> Unit
        get() = activity.chatInputMessageCallback()

    override fun onShowKeyboard(screenHeight: Int, bottom: Int) {
        val displayMetricsHeight = activity.resources.displayMetrics.heightPixels
        val scale = activity.resources.displayMetrics.density
        var realScreenHeight:Int
        // currentWindowMetrics exists only from API 30, so older versions read the real metrics of
        // the default display instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            val windowMetrics = activity.windowManager.currentWindowMetrics
            realScreenHeight=windowMetrics.bounds.bottom
        }else{
            DisplayMetrics().apply{
                activity.windowManager.defaultDisplay.getRealMetrics(this)
            }.let { dm->
                realScreenHeight = dm.heightPixels
            }
        }
        debug("realScreenHeight=${realScreenHeight},displayMetricsHeight=${displayMetricsHeight}, screenHeight=${screenHeight}, (displayMetricsHeight-screenHeight)=${displayMetricsHeight-screenHeight}, bottom=${bottom}, soft=${activity.getSoftNavigationHeight()}, status=${activity.getStatusBarHeight()}, notch=${activity.getNotchHeight()}")

        var bottomHeightDp = if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape, a gap other than the soft navigation height selects the real-height
            // formula: for example, (1080 - 600 - 60) / 2.0 gives 210 dp.
            if(realScreenHeight-displayMetricsHeight !=activity.getSoftNavigationHeight()){
                ((realScreenHeight - bottom - activity.getStatusBarHeight()) / scale).toInt()
            }else{
                if(activity.getNotchHeight()> 0){
                    ((realScreenHeight - bottom) / scale).toInt()
                }else{
                    // Example: status 48, screenHeight 1000, bottom 700 and density 2.0 give (48 +
                    // 300) / 2.0 = 174 dp.
                    if( activity.getSoftNavigationHeight()>= activity.getStatusBarHeight()){
                        (( activity.getStatusBarHeight() + (screenHeight - bottom)) / scale).toInt()
                    }else{
                        (((screenHeight - bottom)) / scale).toInt()
                    }
                }
            }
        } else {
            debug("Android OS:${Build.VERSION.RELEASE}, SDK_INT:${Build.VERSION.SDK_INT}")
            // On Android 10 and lower, when a soft navigation bar is present, the difference
            // between its height and the status bar height is deducted instead of the status bar
            // height alone.
            if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.Q){
                IxmeRio.log(IxmeRioLogType.APP,"realScreenHeight=${realScreenHeight},displayMetricsHeight=${displayMetricsHeight}, screenHeight=${screenHeight}, bottom=${bottom}, soft=${activity.getSoftNavigationHeight()}, status=${activity.getStatusBarHeight()}, notch=${activity.getNotchHeight()}")

                if(activity.getSoftNavigationHeight()>0){
                    ((screenHeight - bottom - (activity.getSoftNavigationHeight()-activity.getStatusBarHeight())) / scale).toInt()
                }else{
                    ((screenHeight - bottom - activity.getStatusBarHeight())/ scale).toInt()
                }
            }else{
                if(activity.getNotchHeight()> 0){
                    ((screenHeight - bottom)/ scale).toInt()
                }else{
                    ((screenHeight - bottom - activity.getStatusBarHeight())/ scale).toInt()
                }
            }
        }

        // toInt truncates, so any fractional dp is dropped before the margin is applied.
        activity.presenter.setChatListMarginBottom(bottomHeightDp)
    }

}
