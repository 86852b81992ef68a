/*
 * Popup window that asks for the soft keyboard and resizes with it, with a global layout listener
 * on its inflated container. postShow queues showPopup on the anchor, which registers the listener
 * and shows the popup at the top-left.
 */
package cloud.ixmerio.sdk.util

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager.LayoutParams
import android.widget.PopupWindow
import cloud.ixmerio.sdk.R

class KeyboardHeightProviderForPreview(context: Context, private val anchorView: View?): PopupWindow(context) {

    private val containerView: View

    init {
        contentView = View.inflate(context, R.layout.popup_window_ixmerio, null)
        containerView = contentView.findViewById(R.id.container)
        // ADJUST_RESIZE with a MATCH_PARENT height lets the window shrink above the keyboard,
        // while the zero width gives it no horizontal extent.
        softInputMode = LayoutParams.SOFT_INPUT_ADJUST_RESIZE or LayoutParams.SOFT_INPUT_STATE_VISIBLE
        inputMethodMode = INPUT_METHOD_NEEDED
        width = 0
        height = LayoutParams.MATCH_PARENT
    }


    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { onGlobalLayout() }

    private fun onGlobalLayout() {

    }

    fun postShow() {
        // Does nothing when anchorView is null; otherwise the lambda runs once the anchor's
        // message queue reaches it.
        anchorView?.post {
            showPopup(this)
        }
    }

    companion object {
        private fun showPopup(preview: KeyboardHeightProviderForPreview?) {
            preview?.apply {
                // Removing first keeps a single registration when postShow runs more than once.
                containerView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
                containerView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
                if (!isShowing) {
                    setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0)
                }
            }
        }


    }

}
