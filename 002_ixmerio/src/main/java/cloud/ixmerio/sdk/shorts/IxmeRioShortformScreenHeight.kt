/*
 * Reports the screen height in pixels as a no-argument function, reading real window metrics only
 * when the context is an Activity.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics

internal class IxmeRioShortformScreenHeight(private val context: Context) : () -> Int {
    override fun invoke(): Int {
        return if (context is Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From API 30, the bottom edge of the current window bounds is used as the height.
                context.windowManager.currentWindowMetrics.bounds.bottom
            } else {
                DisplayMetrics().apply {
                    context.windowManager.defaultDisplay.getRealMetrics(this)
                }.heightPixels
            }
        } else {
            // Any non-Activity context gets this fixed value.
            3000
        }
    }
}
