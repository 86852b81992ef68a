/*
 * A layout that inflates its own content and then blocks all touch handling: dispatch returns
 * false without calling super.
 */
package cloud.ixmerio.sdk.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.constraintlayout.widget.ConstraintLayout
import cloud.ixmerio.sdk.R

class IxmeRioInterceptView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.view_intercept_ixmerio,this)
    }

    // Never dispatches touches to children
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Each event is reported as unhandled, so the parent may offer it to other views.
        return false
    }
}
