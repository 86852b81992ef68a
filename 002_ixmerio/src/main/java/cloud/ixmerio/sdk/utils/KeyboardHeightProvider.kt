/*
 * Detects the soft keyboard by placing an invisible popup, zero pixels wide and full height, over
 * an activity and watching its content view resize. The popup window uses adjust-resize, so an
 * opening keyboard shortens the content view. A layout-change listener compares the old and new
 * bottom edges and reports show or hide to the listener. Lifecycle events drive onResume, which
 * shows the popup and attaches the listener, onPause, which detaches it and dismisses the popup,
 * and onDestroy, which drops references.
 */
package cloud.ixmerio.sdk.utils

import android.app.Activity
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.extension.debug

internal class KeyboardHeightProvider(activity: Activity) : PopupWindow(activity) {

    /**
     * Nullable so onDestroy can release the activity; afterwards onResume finds no content view
     * and never shows the popup, and orientation falls back to portrait.
     */
    private var activity: Activity? = activity

    interface OnKeyboardListener {
        /**
         * bottom is the content view's new bottom edge and screenHeight receives its previous
         * bottom, both in pixels.
         */
        fun onShow(bottom: Int, screenHeight: Int, orientation: Int)
        fun onHide()
    }

    var listener: OnKeyboardListener? = null
    private val container: View

    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {}

    private var layoutChangeListener: View.OnLayoutChangeListener? = null

    init {
        val inflatedView: View = View.inflate(activity, R.layout.popup_window_ixmerio, null)
        contentView = inflatedView
        container = contentView.findViewById(R.id.container)

        // Adjust-resize makes this window shrink when the keyboard opens, which is the change the
        // layout-change listener measures.
        softInputMode =
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        inputMethodMode = INPUT_METHOD_NEEDED
        // Zero width keeps the popup covering nothing, while its full height still follows the
        // resize.
        width = 0
        height = WindowManager.LayoutParams.MATCH_PARENT
    }

    /**
     * Routes the owner's pause, resume and destroy events to the matching methods and ignores all
     * other events.
     */
    fun setLifecycleObserver(owner: LifecycleOwner) {
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> onPause()
                Lifecycle.Event.ON_RESUME -> onResume()
                Lifecycle.Event.ON_DESTROY -> onDestroy()
                else -> {
                }
            }
        })
    }

    fun onResume() {
        activity?.findViewById<View>(android.R.id.content)?.also {
            // Posted so it runs after the content view is laid out; showAtLocation needs the
            // anchor's window token, and isShowing stops a second show on repeated resumes.
            it.post {
                container.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)

                // when we have parent view which attached to window and not showing this yet.
                if (!isShowing && it.windowToken != null) {
                    setBackgroundDrawable(ColorDrawable(0))
                    showAtLocation(it, Gravity.NO_GRAVITY, 0, 0)
                }
            }
        }
        // Kept in a field so onPause can remove it; each onResume adds a new listener, so calls
        // must pair with onPause.
        contentView?.also { view ->
            layoutChangeListener = View.OnLayoutChangeListener { v, _, top, _, bottom, _, oldTop, _, oldBottom ->
                val diffBottom = (oldBottom - bottom)
                debug("addOnLayoutChangeListener >> top=${top}, oldTop=${oldTop}, bottom=${bottom}, oldBottom=${oldBottom}, height=${v.height}")
                val orientation =
                    activity?.resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
                if (diffBottom > 0) {
                    listener?.onShow(bottom, oldBottom, orientation)
                } else if (oldBottom != bottom) {
                    listener?.onHide()
                }
            }.also { view.addOnLayoutChangeListener(it) }
        }
    }

    /**
     * Undoes onResume by removing both listeners before dismissing the popup.
     */
    fun onPause() {
        container.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        layoutChangeListener?.let { contentView?.removeOnLayoutChangeListener(it) }
        dismiss()
    }

    fun onDestroy() {
        listener = null
        activity = null
    }
}
