/*
 * Returns a screen height in pixels, read from the Activity's window metrics when possible,
 * otherwise a fixed fallback.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics

internal class SpaceHeightProvider(private val context: Context) : () -> Int {
    override fun invoke(): Int {
        return if (context is Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Bottom edge of the current window bounds.
                context.windowManager.currentWindowMetrics.bounds.bottom
            } else {
                val metrics = DisplayMetrics()
                // getRealMetrics includes the system bars.
                context.windowManager.defaultDisplay.getRealMetrics(metrics)
                metrics.heightPixels
            }
        } else {
            // A non-Activity context has no windowManager here, so 3000 is used.
            3000
        }
    }
}
