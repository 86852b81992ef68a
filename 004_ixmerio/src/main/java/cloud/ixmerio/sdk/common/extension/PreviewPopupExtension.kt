package cloud.ixmerio.sdk.common.extension

import android.content.Context
import android.widget.PopupWindow

/**
 * Moves and resizes a shown popup. A popup whose window has already gone (its activity finished
 * or it was dismissed) is left alone instead of throwing.
 */
internal fun PopupWindow.safeUpdate(x: Int, y: Int, width: Int, height: Int) {
    if (!isShowing) return
    try {
        update(x, y, width, height)
    } catch (_: Exception) {
    }
}

/**
 * The width in pixels of the display area the app can use (system bars excluded; the window's
 * share of the screen in multi-window mode).
 */
internal fun Context.getUsableViewWidth(): Int = resources.displayMetrics.widthPixels

/**
 * The height in pixels of the display area the app can use, like [getUsableViewWidth].
 */
internal fun Context.getUsableViewHeight(): Int = resources.displayMetrics.heightPixels
