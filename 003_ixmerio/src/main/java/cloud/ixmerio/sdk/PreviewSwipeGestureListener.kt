/*
 * Turns a mostly downward fling into a picture-in-picture request when swipe-down is enabled, and
 * always returns false.
 */
package cloud.ixmerio.sdk

import android.view.GestureDetector
import android.view.MotionEvent

import kotlin.math.abs

internal class PreviewSwipeGestureListener(private val previewWebView: IxmeRioPlayerPreviewWebView) :
    GestureDetector.SimpleOnGestureListener() {
    override fun onFling(
        e1: MotionEvent,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float,
    ): Boolean {
        val diffX = e2!!.x - e1.x
        val diffY = e2.y - e1.y
        if (abs(diffY) > abs(diffX)) {
            // Example: a 400-pixel drop at 1000 px/s triggers; any 250-pixel drop does not.
            if (diffY > 300f && abs(velocityY) > 40f) {
                previewWebView.takeIf { it.isSwipeDown }?.listener?.onPIPClicked()
                return false
            }
        }
        return false
    }
}
