/*
 * Shows a full-screen, transparent, non-cancelable dialog that hosts a chat input view and reports
 * keyboard and input heights to a Listener. onCreate wires the send callback and measures the
 * input height once after layout. show attaches a decor-view layout listener that detects the
 * keyboard opening or closing, then animates the input in after a short delay. dismiss detaches
 * that listener and hides the input again. Touches and back presses close the keyboard before
 * doing anything else.
 */
package cloud.ixmerio.sdk.common.chat

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class IxmeRioCommentInputDialog(private val parentContext: Context, private val listener: Listener) : Dialog(parentContext, R.style.IxmeRioSDKCommentDialog) {

    /**
     * The host receives the dialog's show and dismiss events and all height updates, and
     * getMessageCallback supplies the function that sent text is passed to.
     */
    interface Listener {
        fun show()
        fun dismiss()
        fun onGetInputHeight(inputHeight: Int)
        fun onShowKeyboard(keyboardHeight: Int)
        fun onHideKeyboard()
        fun getMessageCallback(): (String) -> Unit
    }

    private var isShownKeyboard = false
    private var isLandscapeVideo = false
    private var screenHeight = 0
    private var keyboardHeight = 0
    private val inputView: IxmeRioChatInputView by lazy { findViewById(R.id.inputView) }

    /**
     * Registered by the caller on a lifecycle owner, so the dialog is dismissed when that owner is
     * destroyed.
     */
    val lifecycleObserver = object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                dismiss()
            }
        }
    }

    /**
     * Reads zero until the input view has been laid out.
     */
    val inputHeight: Int get() = inputView.height

    init {
        setCancelable(false)
        setContentView(R.layout.dialog_chat_input_ixmerio)
        // The window fills the screen without background or dimming, so the host content stays
        // visible behind the input.
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // The keyboard starts hidden and opens only through requestFocus.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        window?.attributes?.windowAnimations = R.style.ixmerio_chat_input_dialog_popup_style
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inputView.setOnSendMessageListener(listener.getMessageCallback())
        inputView.setOnHeightChangeListener {
            /**
             * 채팅창 입력 EditText 부분의 라인수가 변경되어 높이가 바뀌었을때
             * 별도 높이 초기화 없이 저장된 키보드 높이를 다시 전달
             */
            listener.onShowKeyboard(keyboardHeight)
        }
        // Runs on each layout pass until both heights are nonzero, reports the input height once,
        // then removes itself. Until it sets screenHeight, layoutChangeListener ignores shrinking
        // bottoms.
        inputView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                screenHeight = context.resources.displayMetrics.heightPixels
                if (screenHeight != 0 && inputHeight != 0) {
                    listener.onGetInputHeight(inputHeight)
                    inputView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }

        })
    }

    /**
     * On ACTION_DOWN with the keyboard shown, the keyboard is closed first. The event then goes to
     * the parent Activity, if the context is one, and also to the dialog's own views.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            if (isShownKeyboard) {
                inputView.inputMethodManager.hideSoftInputFromWindow(inputView.windowToken, 0)
            }
        }
        val activity = parentContext as? Activity
        activity?.dispatchTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * With the keyboard open, the first back press only hides it; a later press cancels the
     * dialog.
     */
    override fun onBackPressed() {
        if (isShownKeyboard) {
            inputView.inputMethodManager.hideSoftInputFromWindow(inputView.windowToken, 0)
        } else {
            cancel()
            super.onBackPressed()
        }
    }

    /**
     * The window's bottom edge rising means the soft keyboard opened, so its height is the display
     * height minus the new bottom. For example, 2400 px minus 1500 px gives 900 px. A taller
     * bottom counts as the keyboard hiding.
     */
    private val layoutChangeListener = View.OnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
        val realHeight = context.resources.displayMetrics.heightPixels
        // oldBottom of zero means the first layout, which is not treated as the keyboard opening.
        if (bottom < oldBottom && screenHeight != 0 && oldBottom != 0) {
            isShownKeyboard = true
            keyboardHeight = realHeight - bottom
            listener.onShowKeyboard(keyboardHeight)
        } else if (bottom > oldBottom) {
            isShownKeyboard = false
            listener.onHideKeyboard()
        }
    }

    fun clear() {
        inputView.clear()
    }

    override fun show() {
        // Any failure during showing is logged instead of thrown.
        try {
            super.show()
            listener.show()
            inputView.show()
            inputView.update(this.isLandscapeVideo)
            window?.decorView?.addOnLayoutChangeListener(layoutChangeListener)

            // After 200 ms on the main thread, making inputView visible inside a delayed
            // transition fades it in and slides it from the top.
            CoroutineScope(Dispatchers.Main).launch {
                delay(200)
                val transition = TransitionSet().apply {
                    addTransition(Fade())
                    addTransition(Slide(Gravity.TOP))
                    addTarget(inputView)
                }
                (inputView.parent as? ViewGroup)?.let { TransitionManager.beginDelayedTransition(it, transition) }
                inputView.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    /**
     * Hiding inputView here lets the next show animate it in from hidden.
     */
    override fun dismiss() {
        try {
            super.dismiss()
            listener.dismiss()
            window?.decorView?.removeOnLayoutChangeListener(layoutChangeListener)
            inputView.visibility = View.GONE
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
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

    fun requestFocus() {
        inputView.requestFocus()
        // The keyboard opening then lowers the decor bottom, which layoutChangeListener reports as
        // onShowKeyboard.
        inputView.inputMethodManager.showSoftInput(inputView, 0)
    }

    /**
     * Takes effect on the next show, which passes it to inputView.update.
     */
    fun setLandscapeVideo(isLandVideo: Boolean = false) {
        this.isLandscapeVideo = isLandVideo
    }
}
