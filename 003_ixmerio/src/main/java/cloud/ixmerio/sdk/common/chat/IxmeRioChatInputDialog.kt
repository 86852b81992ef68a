/*
 * Full-screen, transparent, undimmed dialog that hosts the chat input view and opens with the soft
 * keyboard requested visible. A layout listener on the window's decor view treats a growing bottom
 * edge as the keyboard closing. Any other pass is treated as the keyboard showing, and it reports
 * where the input's top edge should sit to the Listener. show attaches that listener and, after a
 * 200 ms delay, fades and slides the input in. dismiss detaches the listener and hides the input.
 * Touches, back presses, keyboard closing and an ON_PAUSE event can each dismiss it, gated by the
 * cancelable flag.
 */
package cloud.ixmerio.sdk.common.chat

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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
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

/**
 * 메시지 전송 다이얼로그 입니다.
 * @see [IxmeRioChatInputView]
 */
class IxmeRioChatInputDialog (
    context: Context,
    private val listener: Listener
) : Dialog(context) {
    /**
     * Zero means no keyboard-showing pass since the last onStop, so the first growing pass after
     * showing is not taken as the keyboard closing.
     */
    private var screenHeight = 0
    /**
     * Set from the decor bottom in pixels; onStop resets only screenHeight, so after the first
     * ever pass this keeps its last value.
     */
    private var keyboardTop = 0
    /**
     * Local copy of the flag set in setCancelable, read by the touch, back and layout handlers.
     */
    private var isCancelable: Boolean = true
    private var isShownKeyboard: Boolean = false
    private var isLandscapeVideo: Boolean = false

    private val inputView : IxmeRioChatInputView by lazy {
        findViewById(R.id.inputView)
    }

    /**
     * onShowKeyboard receives the screen height and the y position for the input's top edge;
     * messageCallback is handed to the input view for sending.
     */
    interface Listener {
        fun onShowKeyboard(screenHeight : Int,bottom : Int)
        val messageCallback: (String) -> Unit
    }

    /**
     * Callers register this on a lifecycle so the dialog closes when that owner pauses.
     */
    val lifecycleObserver = LifecycleEventObserver { _, event ->
        when(event){
            Lifecycle.Event.ON_PAUSE -> {
                dismiss()
            }
            else -> {}
        }
    }

    private fun inputHeight() : Int{
        return inputView.height
    }

    fun setLandscapeVideo(isLandVideo : Boolean = false){
        isLandscapeVideo = isLandVideo
    }

    init {
        this.setContentView(R.layout.dialog_chat_input_ixmerio)
        this.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        this.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        window?.attributes?.windowAnimations = R.style.ixmerio_chat_input_dialog_popup_style
    }

    /**
     * Example: screenHeight 2400 and input height 150. The first pass sets keyboardTop to 2400 and
     * reports 2250; a later pass with bottom 1500 reports 1350.
     */
    private val layoutChangeListener = View.OnLayoutChangeListener{ view: View, left: Int, top: Int, right: Int, bottom: Int, _: Int, _: Int, _: Int, oldBottom: Int ->
        if(bottom > oldBottom && screenHeight != 0){
            isShownKeyboard = false
            if(isCancelable){
                dismiss()
            }
        } else {
            isShownKeyboard = true
            screenHeight = context.resources.displayMetrics.heightPixels
            // The first layout pass uses the full screen height as the keyboard top
            keyboardTop = if(keyboardTop == 0) screenHeight else bottom
            listener.onShowKeyboard(screenHeight,keyboardTop - inputHeight())
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inputView.setOnSendMessageListener(listener.messageCallback)
        // Re-reports with the input's new height so the listener tracks the input growing while
        // the keyboard stays put.
        inputView.setOnHeightChangeListener{
            listener.onShowKeyboard(screenHeight,keyboardTop-it)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if(isCancelable){
            dismiss()
        }
        return super.onTouchEvent(event)
    }

    override fun onBackPressed() {
        // When not cancelable, back still dismisses while the keyboard is hidden.
        if(isCancelable || !isShownKeyboard){
            dismiss()
        }
        super.onBackPressed()
    }

    override fun onStop() {
        super.onStop()
        screenHeight = 0
    }

    fun clear(){
        inputView.clear()
    }

    override fun show() {
        try{
            super.show()
            inputView.show()
            inputView.update(isLandscapeVideo)
            // Attached after super.show so the decor view exists; dismiss removes it again.
            this.window?.decorView?.addOnLayoutChangeListener(layoutChangeListener)
            // The input only becomes visible here, animated from the top within its parent;
            // dismiss sets it back to GONE.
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
        } catch (e : Exception) {
            // Failures are logged rather than thrown to the caller.
            errorIxmeRioLog(e  )
        }
    }

    override fun dismiss() {
        try{
            super.dismiss()
            this.window?.decorView?.removeOnLayoutChangeListener(layoutChangeListener)
            inputView.visibility = View.GONE
        } catch (e : Exception) {
            errorIxmeRioLog(e)
        }
    }

    /**
     * 메시지 입력창의 힌트 문구를 설정합니다.
     * @param hint 입력창 힌트 문구
     */
    fun setHint(hint: String) {
        inputView.setHint(hint)
    }

    /**
     * 메시지 입력창의 전송버튼 문구를 설정합니다.
     * @param text 전송버튼 문구
     */
    fun setSendBtnText(text: String) {
        inputView.setSendBtnText(text)
    }

    /**
     * 메시입력창의 글자수를 설정합니다.
     * @param length 글자수
     */
    fun setMaxLength(length: Int) {
        inputView.setMaxLength(length)
    }

    override fun setCancelable(flag: Boolean) {
        super.setCancelable(flag)
        this.isCancelable = flag
    }
}
