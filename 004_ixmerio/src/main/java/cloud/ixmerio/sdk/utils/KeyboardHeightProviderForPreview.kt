/*
 * Sets up the same invisible, resizing popup as the activity version, but anchors it to a supplied
 * view, and the caller must invoke onResume, onPause and onDestroy directly. onResume posts to the
 * anchor and shows the popup at its window origin, while onPause dismisses it.
 */
package cloud.ixmerio.sdk.utils

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewTreeObserver
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
import android.widget.PopupWindow
import cloud.ixmerio.sdk.R

/**
 * When view is null, onResume does nothing.
 */
class KeyboardHeightProviderForPreview(val context: Context, val view: View?) : PopupWindow(context) {
    interface OnKeyboardListener {
        fun onShow(bottom: Int, oldBottom: Int)
        fun onHide()
    }
    private val container: View
    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { }
    var listener: OnKeyboardListener? = null

    init {
        val view = View.inflate(context, R.layout.popup_window_ixmerio, null)
        contentView = view
        container = view.findViewById(R.id.container)

        softInputMode = SOFT_INPUT_ADJUST_RESIZE or SOFT_INPUT_STATE_ALWAYS_VISIBLE
        inputMethodMode = INPUT_METHOD_NEEDED
        width = 0
        height = MATCH_PARENT
    }

    fun onResume() {
        view?.post {
            container.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
            // Only isShowing guards this call, so the anchor must already be attached to a window
            // when the posted block runs.
            if (!isShowing) {
                setBackgroundDrawable(ColorDrawable(0))
                showAtLocation(view, Gravity.NO_GRAVITY, 0, 0)
            }
        }
    }

    fun onPause() {
        container.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        dismiss()
    }

    /**
     * Only the listener is cleared; the context and view references stay held.
     */
    fun onDestroy() {
        listener = null
    }
}
