package cloud.ixmerio.sdk

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import java.lang.ref.WeakReference
import kotlin.math.abs

/**
 * Watches touches on the preview's landing web view (set for a while after each page finish):
 * a tap on the page counts as a tap on the preview, so the preview's click (open the player)
 * still works while the page has the touch. The page gets every event as well.
 */
internal class SpyWebTouchEvent(owner: IxmeRioPlayerPreview, webView: IxmeRioPlayerPreviewWebView) : View.OnTouchListener {
    private val owner = WeakReference(owner)
    private val touchSlop = ViewConfiguration.get(webView.context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        event ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_UP -> {
                if (abs(event.x - downX) < touchSlop && abs(event.y - downY) < touchSlop) {
                    owner.get()?.performClick()
                }
            }
        }
        return false
    }
}
