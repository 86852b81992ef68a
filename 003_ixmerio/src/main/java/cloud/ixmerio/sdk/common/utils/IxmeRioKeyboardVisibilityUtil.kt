/*
 * Detects the soft keyboard opening and closing by comparing the height of the window's visible
 * display frame after each global layout pass. A lifecycle observer adds the layout listener on
 * ON_CREATE and removes it on ON_DESTROY. Each pass calls onShowKeyboard or onHideKeyboard and
 * sets the flag that isShowKeypad reads.
 */
package cloud.ixmerio.sdk.common.utils

import android.graphics.Rect
import android.view.ViewTreeObserver
import android.view.Window
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class IxmeRioKeyboardVisibilityUtil(
    private val window: Window,
    private val onShowKeyboard: ((keyboardHeight: Int, rootViewHeight: Int) -> Unit)? = null,
    private val onHideKeyboard: (() -> Unit)? = null
) {

    /**
     * This only acts once it is added to a Lifecycle; attach and detach can also be called
     * directly, and both use the same listener instance.
     */
    val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_CREATE -> {
                attachKeyboardListeners()
            }
            Lifecycle.Event.ON_DESTROY -> {
                detachKeyboardListeners()
            }

            else -> {}
        }
    }
    private val windowVisibleDisplayFrame = Rect()
    /**
     * Zero means no layout pass has been measured yet, which sends the listener down its
     * first-pass branch.
     */
    private var lastVisibleDecorViewHeight: Int = 0
    private var _isShowKeypad = false

    private val onGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        window.decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame)

        val visibleHeight = windowVisibleDisplayFrame.height()
        // Example: the previous height is 2000 and the new one is 1500, so 2000 > 1500 + 350 and
        // the keyboard counts as shown. Any change within 350 px either way fires nothing.
        if (lastVisibleDecorViewHeight != 0) {
            // Visible area shrank by more than the threshold: the keyboard opened
            if (lastVisibleDecorViewHeight > visibleHeight + MIN_KEYBOARD_HEIGHT_PX) {
                // With a decor height of 2400, a frame bottom of 1500 and a 126 px navigation bar,
                // the keyboard height is 774.
                val keyboardHeight = window.decorView.height - windowVisibleDisplayFrame.bottom - getSoftNavigationHeight()
                onShowKeyboard?.invoke(keyboardHeight, windowVisibleDisplayFrame.bottom)
                _isShowKeypad = true
            } else if (lastVisibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_PX < visibleHeight) {
                onHideKeyboard?.invoke()
                _isShowKeypad = false
            }
        } else {
            // On the first pass this reports a height through onShowKeyboard but leaves the shown
            // flag unchanged.
            val keyboardHeight = window.decorView.height - windowVisibleDisplayFrame.bottom - getSoftNavigationHeight()
            onShowKeyboard?.invoke(keyboardHeight, windowVisibleDisplayFrame.bottom)
        }
        lastVisibleDecorViewHeight = visibleHeight
    }

    private fun getSoftNavigationHeight() : Int {
        return try {
            // getIdentifier returns 0 when the dimension is missing, so the lookup throws and the
            // method returns 0.
            val resId = window.context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
            window.context.resources.getDimensionPixelOffset(resId)
        }catch (e : java.lang.Exception) {
            0
        }
    }

    fun isShowKeypad() = _isShowKeypad

    fun attachKeyboardListeners() {
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
    }

    fun detachKeyboardListeners() {
        window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
    }

    companion object {
        private const val MIN_KEYBOARD_HEIGHT_PX = 350
    }
}
