/*
 * Hosts a chat input view in a full-screen, transparent dialog and reports where the input box
 * should sit above the soft keyboard. show() makes the input visible, focuses it, asks for the
 * keyboard, attaches a layout listener to the window's decor view, then animates the input in
 * after 200 ms. Each decor layout pass goes through onLayoutChange: it either dismisses the dialog
 * or stores screenHeight and keyboardBottom and reports keyboardBottom minus the input height to
 * the Listener. dismiss() removes that listener, and onStop clears screenHeight.
 */
package cloud.ixmerio.sdk

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import cloud.ixmerio.sdk.ui.ChatInputView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ChatInputDialog(context: Context, private val listener: Listener) :
    Dialog(context) {
    companion object {
        var dialogCount = 0

        // Dismisses once the layout grows again; otherwise reports the current offset to the listener.
        fun onLayoutChange(
            self: ChatInputDialog,
            context: Context,
            view: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) = if (bottom > oldBottom && self.screenHeight != 0) {
            // The bottom edge grew, so the keyboard was taken away. The screenHeight check means
            // this only counts once a layout pass has been recorded since the last onStop.
            self.dismiss()
        } else {
            val screenHeight = context.resources.displayMetrics.heightPixels
            self.screenHeight = screenHeight
            // The first pass anchors to the screen height, and later passes use the decor bottom.
            // For example, with a 2000 px screen and a 150 px input, the first report is 1850; a
            // later bottom of 1200 reports 1050.
            self.keyboardBottom = if (self.keyboardBottom == 0) screenHeight else bottom
            self.listener.onLayoutChanged(
                screenHeight,
                self.keyboardBottom - self.inputView.height
            )
        }
    }

    /**
     * Zero means no layout pass has been recorded yet. onStop sets it back to zero, so the first
     * growth after reopening does not dismiss the dialog.
     */
    var screenHeight: Int = 0
    /**
     * Only screenHeight is reset, so after the first pass this value keeps the last decor bottom
     * across later shows.
     */
    var keyboardBottom: Int = 0
    /**
     * Read in show() to choose between the rounded drawable and a plain white background.
     */
    var roundedBackground = false
    /**
     * Resolved on first use, which always comes after init has set the content view.
     */
    private val inputView: ChatInputView by lazy { findViewById(R.id.inputView) }

    /**
     * Sizing the window to the whole screen and removing the dim keeps the screen behind visible,
     * and the dialog opens with the keyboard requested.
     */
    init {
        setContentView(R.layout.dialog_chat_input_ixmerio)
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        window?.attributes?.windowAnimations = R.style.ixmerio_chat_input_dialog_popup_style
    }

    /**
     * Kept as a single instance so that dismiss() removes the same listener that show() added.
     */
    private val layoutChangeListener =
        View.OnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            onLayoutChange(
                this,
                context,
                v,
                left,
                top,
                right,
                bottom,
                oldLeft,
                oldTop,
                oldRight,
                oldBottom
            )
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inputView.setOnSendMessageListener(listener.getSendMessageListener())
        // When the input's height changes, the same offset is reported again using the new height.
        inputView.setOnHeightChangeListener { height ->
            listener.onLayoutChanged(screenHeight, keyboardBottom - height)
        }
        inputView.etChat.typeface = IxmeRio.chatViewInputBoxTypeface
        inputView.btSend.typeface = IxmeRio.chatViewSendButtonTypeface
    }

    /**
     * A touch that no child view consumes, such as one outside the input, closes the dialog.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        dismiss()
        return super.onTouchEvent(event)
    }

    override fun onBackPressed() {
        dismiss()
        super.onBackPressed()
    }

    /**
     * Clearing this makes the next layout growth count as the keyboard opening instead of closing.
     */
    override fun onStop() {
        super.onStop()
        screenHeight = 0
    }

    override fun show() {
        try {
            super.show()
            inputView.run {
                visibility = View.VISIBLE
                etChat.requestFocus()
                // Reports the current height right away, so the Listener gets an offset before any
                // layout pass.
                heightChangeListener?.onHeightChanged(height)
                (inputMethodManager)?.showSoftInput(
                    etChat,
                    InputMethodManager.SHOW_IMPLICIT
                )
                if (roundedBackground) {
                    setBackgroundResource(R.drawable.ixmerio_shape_chat_view_background)
                } else {
                    setBackgroundColor(Color.WHITE)
                }
            }
            window?.decorView?.addOnLayoutChangeListener(layoutChangeListener)
            // Starts the delayed transition before visibility is set, so the transition framework
            // can capture the change and fade and slide the input in from the top.
            CoroutineScope(Dispatchers.Main).launch {
                delay(200)

                val transition = TransitionSet().apply {
                    addTransition(Fade())
                    addTransition(Slide(Gravity.TOP))
                    addTarget(inputView)
                }
                (inputView.parent as? ViewGroup)?.let {
                    TransitionManager.beginDelayedTransition(it, transition)
                }

                inputView.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
        }
    }

    override fun dismiss() {
        try {
            super.dismiss()
            // Stops decor layout passes from calling back into a dialog that has been dismissed.
            window?.decorView?.removeOnLayoutChangeListener(layoutChangeListener)
            inputView.visibility = View.GONE
        } catch (e: Exception) {
        }
    }

    /**
     * The Listener receives the screen height and the y position for the input, and supplies the
     * callback that the input view uses to send text.
     */
    interface Listener {
        fun onLayoutChanged(screenHeight: Int, keyboardHeight: Int)
        fun getSendMessageListener(): (String) -> Unit
    }
}
