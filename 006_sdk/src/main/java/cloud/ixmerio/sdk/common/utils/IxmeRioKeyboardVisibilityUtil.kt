/*
 * Detects the soft keyboard appearing or disappearing in a Window by watching global layout passes
 * on its decor view. Each pass compares the visible display height with the height seen on the
 * previous pass. A drop of more than 350 px fires onShowKeyboard with an estimated keyboard height
 * and the visible bottom edge, while a rise of more than 350 px fires onHideKeyboard, and
 * isShowKeypad tracks the last such change. attachKeyboardListeners registers the layout listener
 * and detachKeyboardListeners removes it; lifecycleObserver calls them on ON_CREATE and ON_DESTROY
 * once it is added to a Lifecycle.
 */
package cloud.ixmerio.sdk.common.utils

import android.content.res.Resources
import android.graphics.Rect
import android.view.ViewTreeObserver
import android.view.Window
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class IxmeRioKeyboardVisibilityUtil(private val window: Window,
                                              private val onShowKeyboard: ((keyboardHeight: Int, decorViewVisibleBottom:Int)->Unit)? = null,
                                              private val onHideKeyboard: (()->Unit)? = null) {

    val lifecycleObserver = LifecycleEventObserver { _, event ->
        when(event) {
            Lifecycle.Event.ON_CREATE -> {
                attachKeyboardListeners()
            }
            Lifecycle.Event.ON_DESTROY -> {
                detachKeyboardListeners()
            }
            else -> {}
        }
    }

    companion object {
        private const val MIN_KEYBOARD_HEIGHT_PX = 350
    }

    private val windowVisibleDisplayFrame = Rect()
    /**
     * Zero means no layout has been measured yet, and the listener treats that as the first pass.
     */
    private var lastVisibleDecorViewHeight: Int = 0
    private var _isShowKeypad = false
    // Compares the visible window height with the previous layout to detect the keyboard showing or hiding
    private val onGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        window.decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame)
        val visibleDecorViewHeight = windowVisibleDisplayFrame.height()

        if (lastVisibleDecorViewHeight != 0) {
            // For example, a previous height of 2000 px and a current height of 1200 px counts as
            // shown, since 2000 > 1550. The keyboard height is the decor height minus the visible
            // bottom minus the nav bar, e.g. 2400 - 1500 - 120 = 780.
            if (lastVisibleDecorViewHeight > visibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_PX) {
                onShowKeyboard?.invoke(window.decorView.height - windowVisibleDisplayFrame.bottom - getSoftNavigationHeight(),windowVisibleDisplayFrame.bottom)
                _isShowKeypad = true
            } else if (lastVisibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_PX < visibleDecorViewHeight) {
                onHideKeyboard?.invoke()
                _isShowKeypad = false
            }
        }else {

            onShowKeyboard?.invoke(window.decorView.height - windowVisibleDisplayFrame.bottom - getSoftNavigationHeight(),windowVisibleDisplayFrame.bottom)
        }

        // This is updated on every pass, including changes under the threshold, so each comparison
        // is against the immediately preceding layout.
        lastVisibleDecorViewHeight = visibleDecorViewHeight
    }

    private fun getSoftNavigationHeight(): Int {
        return try {
            val resources: Resources = window.context.resources
            // getIdentifier returns 0 when the dimen is absent. The lookup that follows then
            // throws, and the catch reports 0.
            val id: Int = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            resources.getDimensionPixelOffset(id)
        }catch (e: Exception) {
            0
        }
    }

    val isShowKeypad get() = _isShowKeypad

    fun attachKeyboardListeners() {
        // Removing first keeps repeated attach calls from registering the listener twice.
        window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
    }

    fun detachKeyboardListeners() {
        window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
    }
}
