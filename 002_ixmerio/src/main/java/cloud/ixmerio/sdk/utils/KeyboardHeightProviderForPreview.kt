/*
 * Shows the same invisible popup, zero width, full height and adjust-resize, but anchored to a
 * supplied view instead of an activity's content view. onResume posts the show to that view and
 * registers the global layout listener. onPause removes the listener and dismisses the popup, and
 * onDestroy clears the keyboard listener. With a null view, onResume does nothing.
 */
package cloud.ixmerio.sdk.utils

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.PopupWindow
import cloud.ixmerio.sdk.R

internal class KeyboardHeightProviderForPreview(val context: Context, val view: View?) : PopupWindow(context) {

    interface OnKeyboardListener {
        fun onShow(height: Int, orientation: Int)
        fun onHide()
    }

    var listener: OnKeyboardListener? = null
    private val container: View

    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {}

    init {
        val inflatedView: View = View.inflate(context, R.layout.popup_window_ixmerio, null)
        contentView = inflatedView
        container = contentView.findViewById(R.id.container)

        softInputMode =
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        inputMethodMode = INPUT_METHOD_NEEDED
        width = 0
        height = WindowManager.LayoutParams.MATCH_PARENT
    }

    fun onResume() {
        view?.also {
            it.post {
                container.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)

                // show over the parent view when not showing yet.
                if (!isShowing) {
                    setBackgroundDrawable(ColorDrawable(0))
                    showAtLocation(it, Gravity.NO_GRAVITY, 0, 0)
                }
            }
        }
    }

    fun onPause() {
        container.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        dismiss()
    }

    /**
     * Only the listener is dropped; the view and context stay referenced.
     */
    fun onDestroy() {
        listener = null
    }
}
