/*
 * Detects the soft keyboard with an invisible popup window of zero width and full height, whose
 * window resizes when the keyboard opens. A layout-change listener compares the content view's old
 * and new bottom edges and reports the result through OnKeyboardListener. onResume shows the popup
 * and attaches the listener, onPause detaches and dismisses it, and onDestroy drops references.
 * setLifecycleObserver drives these three from a LifecycleOwner.
 */
package cloud.ixmerio.sdk.utils

import android.app.Activity
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewTreeObserver
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
import android.widget.PopupWindow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.extension.debug

class KeyboardHeightProvider(activity: Activity) : PopupWindow(activity) {
    interface OnKeyboardListener {
        fun onShow(bottom: Int, oldBottom: Int, orientation: Int)
        fun onHide()
    }
    /**
     * Nullable so onDestroy can release the activity.
     */
    private var activity : Activity? = activity
    private val container: View
    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { }
    private var layoutChangeListener: View.OnLayoutChangeListener? = null
    var listener: OnKeyboardListener? = null

    init {
        val view = View.inflate(activity, R.layout.popup_window_ixmerio, null)
        contentView = view
        container = view.findViewById(R.id.container)

        // ADJUST_RESIZE makes the popup's window shrink by the keyboard height, and
        // INPUT_METHOD_NEEDED keeps the popup in step with the keyboard.
        softInputMode = SOFT_INPUT_ADJUST_RESIZE or SOFT_INPUT_STATE_ALWAYS_VISIBLE
        inputMethodMode = INPUT_METHOD_NEEDED
        // Zero width keeps the popup invisible and out of the way of touches, while full height
        // lets its bottom edge follow the keyboard's top.
        width = 0
        height = MATCH_PARENT
    }

    fun setLifecycleObserver(owner: LifecycleOwner) {
        owner.lifecycle.addObserver(LifecycleEventObserver { source, event ->
            when(event) {
                Lifecycle.Event.ON_PAUSE -> onPause()
                Lifecycle.Event.ON_RESUME -> onResume()
                Lifecycle.Event.ON_DESTROY -> onDestroy()
                else -> {}
            }
        })
    }

    fun onResume() {
        val rootView = activity?.findViewById<View>(android.R.id.content)
        // Posting defers the show until the root view has been laid out; showAtLocation needs a
        // window token, so the popup is shown only when one exists.
        rootView?.post {
            container.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
            if (!isShowing && rootView.windowToken != null) {
                setBackgroundDrawable(ColorDrawable(0))
                showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0)
            }
        }
        // For example, a bottom moving from 2000 to 1200 calls onShow(1200, 2000, orientation),
        // moving back calls onHide, and an unchanged bottom calls neither.
        val layoutListener = View.OnLayoutChangeListener { v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft:Int, oldTop:Int, oldRight:Int, oldBottom: Int ->
            debug("addOnLayoutChangeListener >> top=$top, oldTop=$oldTop, bottom=$bottom, oldBottom=$oldBottom, height=${v.height}")
            // Falls back to portrait once onDestroy has cleared the activity.
            val orientation = activity?.resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
            // The popup shrinks when the keyboard opens and grows back when it closes
            if (oldBottom > bottom) {
                listener?.onShow(bottom, oldBottom, orientation)
            } else if (oldBottom != bottom) {
                listener?.onHide()
            }
        }
        // Stored so onPause removes this exact listener instance.
        layoutChangeListener = layoutListener
        contentView?.addOnLayoutChangeListener(layoutListener)
    }

    fun onPause() {
        container.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        layoutChangeListener?.let { contentView?.removeOnLayoutChangeListener(it) }
        layoutChangeListener = null
        // onResume shows the popup again on the next resume.
        dismiss()
    }

    /**
     * ON_PAUSE comes before ON_DESTROY in the Lifecycle event order, so the popup has already been
     * dismissed by the time this runs.
     */
    fun onDestroy() {
        listener = null
        activity = null
    }
}
