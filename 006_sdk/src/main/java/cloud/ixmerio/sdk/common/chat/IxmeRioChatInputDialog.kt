/*
 * Shows a full-screen, transparent dialog around a chat input view and reports keyboard-related
 * heights to a Listener. show attaches a global layout listener and a lifecycle observer, then
 * fades and slides the input view in after 200 ms; dismiss detaches both and hides the view. Each
 * layout pass turns the visible window frame's bottom into a KeyboardState, and both that path and
 * the input view's height callback send the screen height and that bottom minus the input height
 * to the listener. Touches and back presses dismiss according to the cancelable flag.
 */
package cloud.ixmerio.sdk.common.chat

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.annotation.Keep
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioBaseDialog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.screenHeight
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IxmeRioChatInputDialog(private val context: Context, private val listener: Listener) : IxmeRioBaseDialog(context) {

    private var isCancelable = true

    /**
     * Replaced only when a layout pass gives nonzero values; the height callback and back handling
     * read the last stored state.
     */
    private var keyboardState = KeyboardState()

    private var isLandscapeVideo = false

    private val inputView: IxmeRioChatInputView by lazy {
        findViewById(R.id.inputView)
    }

    private val rootView by lazy {
        window?.decorView?.findViewById<View>(android.R.id.content)
    }

    /**
     * Passes the bottom of the content view's visible frame and the height of the root view; the
     * second value lands in the parameter named oldBottom.
     */
    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val rect = Rect()
        rootView?.getWindowVisibleDisplayFrame(rect)
        rootView?.rootView?.height
            ?.let { rootViewHeight ->
                val visibleAreaBottom = rect.bottom
                handleKeyboardStateChange(visibleAreaBottom, rootViewHeight)
            }
    }

    /**
     * Pausing the host dismisses the dialog; this is registered from show to dismiss, and only
     * when the context is a LifecycleOwner.
     */
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_PAUSE) {
            dismiss()
        }
    }

    init {
        setContentView(R.layout.dialog_chat_input_ixmerio)
        // Full-size, transparent and undimmed, with the soft keyboard requested visible when the
        // window gains focus.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        window?.attributes?.windowAnimations = R.style.ixmerio_chat_input_dialog_popup_style
    }

    @Keep
    private data class KeyboardState(val isShown: Boolean = false, val keyboardTop: Int = 0) {
        /**
         * The default state (false, 0) counts as not visible.
         */
        fun isKeyboardVisible() = isShown && keyboardTop > 0
        /**
         * Subtracts from the visible bottom, not a keyboard size: keyboardTop 1500 with input 120
         * gives 1380, and 100 with input 120 clamps to 0.
         */
        fun getKeyboardHeight(inputHeight: Int) = (keyboardTop - inputHeight).coerceAtLeast(0)
        companion object {
            // Copies both fields, so the result equals its argument.
            fun fromVisibleArea(other: KeyboardState) = KeyboardState(
                isShown = other.isShown,
                keyboardTop = other.keyboardTop,
            )
        }
    }

    private fun handleKeyboardStateChange(visibleBottom: Int, oldBottom: Int) {
        // Skips the update when either value is 0, leaving state and listener untouched.
        if (visibleBottom != 0 && oldBottom != 0) {
            // isShown is true when the visible bottom sits above the screen height, e.g. 1500
            // against 2400; an equal bottom counts as hidden.
            keyboardState = KeyboardState(
                isShown = visibleBottom < context.screenHeight(),
                keyboardTop = visibleBottom,
            ).let { visibleAreaState ->
                KeyboardState.fromVisibleArea(visibleAreaState)
            }

            listener.onShowKeyboard(context.screenHeight(), keyboardState.getKeyboardHeight(inputHeight = inputHeight()))
        }
    }

    private fun inputHeight() = inputView.height

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inputView.setOnSendMessageListener(listener.getMessageCallback())
        // Reuses the last keyboardState so growth of the input is reported without waiting for a
        // layout pass.
        inputView.setOnHeightChangeListener { inputHeight ->
            val keyboardHeight = keyboardState.getKeyboardHeight(inputHeight)
            listener.onShowKeyboard(context.screenHeight(),keyboardHeight)
        }
    }

    /**
     * Any touch reaching the dialog dismisses it when cancelable; the event still goes to the base
     * handler.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isCancelable) dismiss()
        return super.onTouchEvent(event)
    }

    override fun onBackPressed() {
        // Dismisses when cancelable or when no keyboard is recorded; the base handler then runs
        // its own back handling as well.
        if (isCancelable || keyboardState.isKeyboardVisible().not()) dismiss()
        super.onBackPressed()
    }

    fun clear() {
        inputView.clear()
    }

    override fun show() {
        // Failures anywhere in showing are logged rather than thrown.
        try {
            super.show()
            inputView.show()
            inputView.update(isLandscapeVideo)
            // Added after super.show so the decor view exists; dismiss removes it again to avoid
            // duplicate callbacks across shows.
            window?.decorView?.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)
            (context as? LifecycleOwner)?.lifecycle?.addObserver(lifecycleObserver)

            (context as? LifecycleOwner)?.lifecycleScope?.launch {
                // Runs in the host's lifecycleScope, so with a non-LifecycleOwner context this
                // reveal block never runs.
                delay(200)
                val transition = TransitionSet().apply {
                    addTransition(Fade())
                    addTransition(Slide(Gravity.TOP)) // 상단에서 슬라이드
                    addTarget(inputView)
                }

                (inputView.parent as? ViewGroup)?.let { TransitionManager.beginDelayedTransition(it, transition) }
                // View visibility 변경
                inputView.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    override fun dismiss() {
        try {
            // Removing the listener and observer after super.dismiss pairs with show; setting the
            // view GONE lets the next show animate it in again.
            super.dismiss()
            window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
            (context as? LifecycleOwner)?.lifecycle?.removeObserver(lifecycleObserver)
            inputView.visibility = View.GONE
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    /**
     * getMessageCallback is read once in onCreate; onShowKeyboard gets the screen height and the
     * computed bottom value.
     */
    interface Listener {
        fun getMessageCallback(): (String) -> Unit
        fun onShowKeyboard(screenHeight: Int, bottom: Int)
    }

    /**
     * A [Listener] that takes only the sent message; keyboard changes are not reported.
     */
    interface IxmeRioChatInputSendListener : Listener {
        fun onSend(content: String)
        override fun getMessageCallback(): (String) -> Unit = { onSend(it) }
        override fun onShowKeyboard(screenHeight: Int, bottom: Int) {}
    }

    fun setHint(hint: String) {
        inputView.setHint(hint)
    }

    fun setSendBtnText(text: String) {
        inputView.setSendBtnText(text)
    }

    fun setMaxLength(length: Int) {
        inputView.setMaxLength(length)
    }

    /**
     * Read only in show, so it must be set before showing to take effect.
     */
    fun setLandscapeVideo(isLandVideo: Boolean = false) {
        isLandscapeVideo = isLandVideo
    }

    override fun setCancelable(flag: Boolean) {
        super.setCancelable(flag)
        // Kept locally because touch and back handling check it directly.
        isCancelable = flag
    }
}
