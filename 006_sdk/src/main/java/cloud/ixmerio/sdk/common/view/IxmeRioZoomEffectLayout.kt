/*
 * A clickable layout that animates a separately assigned zoomView on press. A touch down starts
 * the zoom-out animation, and a lift or cancel starts the zoom-in one. setZoomIn(false) turns the
 * effect off, and a null zoomView makes it do nothing.
 */
package cloud.ixmerio.sdk.common.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import androidx.constraintlayout.widget.ConstraintLayout
import cloud.ixmerio.sdk.R

@SuppressLint("ClickableViewAccessibility")
class IxmeRioZoomEffectLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * The animation target, which need not be a child of this layout.
     */
    var zoomView:View?=null
    private var isZoomIn = true

    /** Whether pressing plays the zoom effect (on unless turned off). */
    fun setZoomIn(isZoomIn: Boolean) {
        this.isZoomIn = isZoomIn
    }

    init {
        isClickable = true
        setOnTouchListener { _, event ->
            zoomView?.takeIf { isZoomIn }?.let {showView ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Clearing first stops any unfinished animation, so the new one starts
                        // from its beginning.
                        showView.clearAnimation()
                        showView.startAnimation(AnimationUtils.loadAnimation(showView.context, R.anim.ixmerio_zoom_out))
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        showView.clearAnimation()
                        showView.startAnimation(AnimationUtils.loadAnimation(showView.context, R.anim.ixmerio_zoom_in))
                      }
                }
            }
            // The event stays unconsumed, so the view's normal touch handling, including click
            // listeners, still runs.
            return@setOnTouchListener false
        }
    }
}
