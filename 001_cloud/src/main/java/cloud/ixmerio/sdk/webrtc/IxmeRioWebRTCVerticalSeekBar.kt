/*
 * Makes the stock seek bar vertical. It swaps width and height in measurement and size handling,
 * then rotates the canvas by -90 degrees before the normal drawing, so the track runs bottom to
 * top. Touches set progress directly from the vertical position instead of going through the base
 * handling.
 */
package cloud.ixmerio.sdk.webrtc

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.appcompat.widget.AppCompatSeekBar

import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog

class IxmeRioWebRTCVerticalSeekBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatSeekBar(context, attrs, defStyleAttr) {
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Swapping the sizes makes the base class lay out its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw)
    }

    @Synchronized
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec)
        // The base class measured with swapped specs, so its result is swapped back to the real
        // orientation.
        setMeasuredDimension(measuredHeight, measuredWidth)
    }

    override fun onDraw(c: Canvas) {
        c.rotate(-90f)
        // After the rotation, this shift by the view height brings the track back inside the view,
        // with its start at the bottom.
        c.translate(-height.toFloat(), 0f)
        super.onDraw(c)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) {
            return false
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_HOVER_ENTER,
            MotionEvent.ACTION_HOVER_MOVE,
            MotionEvent.ACTION_HOVER_EXIT,
            MotionEvent.ACTION_MOVE -> try {
                // Example: with max 100 and height 400, a touch at y 100 gives 100 - 25 = 75. The
                // top gives max and the bottom gives 0.
                progress = max - (max * event.y / height).toInt()
            } catch (e: Exception) {
                errorIxmeRioLog(e)
            }
        }
        // Every event is consumed while the view is enabled, including actions not listed above.
        return true
    }

    override fun setProgress(progress: Int) {
        super.setProgress(progress)
        // Running the swapped size handling again lets the thumb position follow the new progress.
        onSizeChanged(width, height, 0, 0)
    }

    override fun setProgress(progress: Int, animate: Boolean) {
        super.setProgress(progress, animate)
        onSizeChanged(width, height, 0, 0)
    }
}
