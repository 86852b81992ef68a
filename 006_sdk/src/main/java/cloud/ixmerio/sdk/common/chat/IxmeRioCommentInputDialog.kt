/*
 * A full-screen, transparent, non-dimming dialog hosts a chat input view and reports the input's
 * height and the keyboard's state to a Listener. show() attaches a decor-view layout listener and,
 * after a short delay on the owner's lifecycle scope, fades and slides the input in. dismiss()
 * detaches that listener and hides the input. The layout listener sets the keyboard flag that
 * touches and back presses check, so they close the keyboard first. Touches are also passed to the
 * host Activity, so the screen beneath keeps reacting while the dialog is open.
 */
package cloud.ixmerio.sdk.common.chat

import android.app.Activity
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
import androidx.lifecycle.lifecycleScope
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioBaseDialog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IxmeRioCommentInputDialog(
    private val context: Context,
    private val listener: Listener
) : IxmeRioBaseDialog(context) {

    private var isShownKeyboard = false
    private var isLandscapeVideo = false
    private var screenHeight = 0
    private var keyboardHeight = 0

    /**
     * Dismisses the dialog when the observed owner reaches ON_DESTROY; it takes effect only once a
     * caller adds it to a lifecycle.
     */
    val lifecycleObserver: LifecycleEventObserver = LifecycleEventObserver { source, event ->
        when (event) {
            Lifecycle.Event.ON_DESTROY -> {
                dismiss()
            }

            else -> {}
        }
    }

    /**
     * Resolved on first use, which comes after init has set the content view.
     */
    private val inputView: IxmeRioChatInputView by lazy {
        findViewById(R.id.inputView)
    }
    fun getInputHeight() = inputView.height

    interface Listener {
        fun show()
        fun dismiss()
        fun getMessageCallback(): (String) -> Unit
        fun onGetInputHeight(inputHeight:Int)
        fun onShowKeyboard(keyboardHeight:Int)
        fun onHideKeyboard()
    }
    init{
        // Outside touches and the default back handling cannot close the dialog; onBackPressed
        // decides when to cancel.
        setCancelable(false)
        setContentView(R.layout.dialog_chat_input_ixmerio)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // The keyboard stays closed when the dialog opens; requestFocus is what opens it.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        val params = window?.attributes
        params?.windowAnimations = R.style.ixmerio_chat_input_dialog_popup_style
    }
   fun clear() {
        inputView.clear()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inputView.setOnSendMessageListener(listener.getMessageCallback())
        // A change in input height re-reports the last known keyboard height, which is 0 until a
        // shrink has been seen.
        inputView.setOnHeightChangeListener {
            listener.onShowKeyboard(keyboardHeight)
        }
        inputView.viewTreeObserver.addOnGlobalLayoutListener(object :ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                screenHeight = context.resources.displayMetrics.heightPixels
                // Runs on each layout pass until the input has a nonzero height, then removes
                // itself, so the height is reported once per onCreate.
                if (screenHeight != 0 && getInputHeight() != 0) {
                    listener.onGetInputHeight(getInputHeight())
                    inputView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        })
    }
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the start of a touch closes the keyboard, and only while it is shown.
        if(ev.action == MotionEvent.ACTION_DOWN && isShownKeyboard){
            val inputMethodManager =inputView.inputMethodManager
            inputMethodManager.hideSoftInputFromWindow(inputView.windowToken,0)
        }
        val activity = (context as? Activity)
        // The event goes to the host Activity as well, and the dialog's own result is returned.
        activity?.dispatchTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }
    override fun onBackPressed() {
        // The first back press closes an open keyboard; a press with the keyboard closed cancels
        // and dismisses the dialog.
        if(isShownKeyboard) {
            val inputMethodManager = inputView.inputMethodManager
            inputMethodManager.hideSoftInputFromWindow(inputView.windowToken, 0)
        }else {
            cancel()
            super.onBackPressed()
        }
    }
    override fun show() {
        try {
            super.show()
            listener.show()
            inputView.show()
            // Uses the flag from setLandscapeVideo, so that must be called before show.
            inputView.update(isLandscapeVideo)
            window?.decorView?.addOnLayoutChangeListener(layoutChangeListener)
            (context as? LifecycleOwner)?.lifecycleScope?.launch {
                // Waits 200 ms after the window is shown before the input is animated in.
                delay(200)
                TransitionSet().run{
                    addTransition(Fade())
                    addTransition(Slide(Gravity.TOP))
                    addTarget(inputView)

                }.also{
                    (inputView.parent as? ViewGroup)?.let { parent -> TransitionManager.beginDelayedTransition(parent, it) }
                    inputView.visibility = View.VISIBLE
                }
            }
        }catch (e:Exception){
           // Failures are logged and not rethrown, so callers get no error.
           errorIxmeRioLog(e)
        }

    }
    override fun dismiss() {
        try {
            super.dismiss()
            listener.dismiss()
            window?.decorView?.removeOnLayoutChangeListener(layoutChangeListener)
            // GONE here lets the next show animate the view back in.
            inputView.visibility = View.GONE
        }catch (e:Exception){
            errorIxmeRioLog(e)
        }
    }
    fun setHint(hint:String){
        inputView.setHint(hint)
    }
    fun setSendBtnText(text:String){
        inputView.setSendBtnText(text)
    }
    fun setMaxLength(length:Int){
        inputView.setMaxLength(length)
    }

    fun requestFocus(){
        inputView.requestFocus()
        // Focus comes first so the keyboard attaches to the input view.
        inputView.inputMethodManager.showSoftInput(inputView,0)
    }
    fun setLandscapeVideo(isLandVideo:Boolean){
        isLandscapeVideo = isLandVideo
    }
    // A decor view that got shorter is taken as the soft keyboard being shown
    private val layoutChangeListener = View.OnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        val heightPixels = context.resources.displayMetrics.heightPixels
        // Only a shrink counts as the keyboard opening. screenHeight is set only in
        // onGlobalLayout, so nothing is reported before the first layout pass. A taller bottom
        // reports the keyboard as hidden.
        if (bottom < oldBottom && screenHeight != 0 && oldBottom != 0) {
            isShownKeyboard = true
            // With heightPixels 2400 and a new bottom of 1500, the keyboard height is 900.
            keyboardHeight = heightPixels - bottom
            listener.onShowKeyboard(keyboardHeight)
        } else if (bottom > oldBottom) {
            isShownKeyboard = false
            listener.onHideKeyboard()
        }
    }
}
