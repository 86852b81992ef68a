package cloud.ixmerio.sdk.util

import android.graphics.Rect
import android.view.ViewTreeObserver
import android.view.Window
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * A listener to monitor changes in the visibility state of the software keyboard.
 *
 * @property window The window to observe keyboard visibility changes in.
 * @param keyboardHeightListener A callback invoked when the keyboard is shown. Provides the height of the keyboard and the bottom position of the visible frame.
 * @param keyboardHiddenListener A callback invoked when the keyboard is hidden.
 *
 * This class works by monitoring changes in the visible frame of the window and determining
 * the height of the keyboard based on these changes.
 */
class IxmeRioKeyboardVisibilityUtil(
    private val window : Window,
    private val keyboardHeightListener: ((Int,Int)->Unit)?,
    private val keyboardHiddenListener: (()->Unit)?
) {
    /**
     * The layout listener is attached on create and detached on destroy, so changes are reported
     * only while the owner is alive.
     */
    val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_CREATE -> {
                window.decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            }
            Lifecycle.Event.ON_DESTROY -> {
                window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            }
            else -> {
            }
        }
    }

    private fun getNavigationBarHeight(): Int {
        return try {
            // If the dimen does not exist, the id is 0 and the lookup throws; the catch then
            // reports no navigation bar.
            val resourceId = window.context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
            window.context.resources.getDimensionPixelOffset(resourceId)
        } catch (e: Exception) {
            0
        }
    }

    private val visibleFrame = Rect()
    private var previousHeight = 0
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        window.decorView.getWindowVisibleDisplayFrame(visibleFrame)
        val currentHeight = visibleFrame.height()

        // The first layout has no previous height, so it always reports a height, even when no
        // keyboard is open.
        if(previousHeight != 0) {
            // A 350 px margin separates keyboard open and close from small layout changes; smaller
            // changes fire neither callback. Example: 2400 to 1500 reports shown.
            if (previousHeight > currentHeight + 350) {
                // Keyboard height is decor height minus visible bottom minus nav bar, e.g. 2400 -
                // 1500 - 144 = 756.
                keyboardHeightListener?.invoke(
                    window.decorView.height - visibleFrame.bottom - getNavigationBarHeight()
                    ,visibleFrame.bottom
                )
            } else if (previousHeight + 350 < currentHeight) {
                keyboardHiddenListener?.invoke()
            }
        } else {
            keyboardHeightListener?.invoke(
                window.decorView.height - visibleFrame.bottom - getNavigationBarHeight()
                ,visibleFrame.bottom
            )
        }
        // Stored on every layout, so each later change is measured from the last frame.
        previousHeight = currentHeight
    }

    companion object
}
