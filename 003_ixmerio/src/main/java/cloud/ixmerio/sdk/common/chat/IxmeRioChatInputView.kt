/*
 * A chat input bar that wraps an edit field and a send button. Typing enables the button only when
 * the text has a non-whitespace character, and it reports the view's height to an optional
 * listener. The button or the keyboard's send/enter action passes the text to the send callback.
 * show and hide switch visibility together with the soft keyboard, and the other setters style the
 * hint, button label, fonts, background and length limit.
 */
package cloud.ixmerio.sdk.common.chat

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import cloud.ixmerio.sdk.R

class IxmeRioChatInputView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttrs: Int? = 0
) : ConstraintLayout(context, attrs, defStyleAttrs!!) {

    private lateinit var etChat: IxmeRioChatEditText
    private lateinit var btSend: Button
    /**
     * Must be set through setOnSendMessageListener before the user can press send, because the
     * click and editor handlers read it directly.
     */
    private lateinit var sendMessageListener: SendMessageListener
    private var heightChangeListener: HeightChangeListener? = null

    interface SendMessageListener {
        fun send(message: String)
    }

    val inputMethodManager: InputMethodManager by lazy {
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    fun interface HeightChangeListener {
        fun height(height: Int)
    }
    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.view_chat_input_ixmerio, this)
        etChat = findViewById(R.id.etChat)
        btSend = findViewById(R.id.btSend)

        btSend.setOnClickListener {
            // The text is passed as typed, untrimmed, and the field is not emptied here; callers
            // use clear() for that.
            sendMessageListener.send(etChat.text.toString())
        }

        etChat.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                text?.let {
                    val message = StringBuilder(it)
                    // Whitespace-only input such as "   " trims to empty and disables the button,
                    // while " hi " stays enabled.
                    btSend.isEnabled = it.isNotEmpty() && message.trim().isNotEmpty()
                }
                // Reports the height from the last layout pass, so it can lag behind a line-count
                // change caused by this edit.
                heightChangeListener?.height(height)
            }

            override fun afterTextChanged(editable: Editable?) = Unit
        })

        etChat.setOnEditorActionListener { _, actionId, event ->
            val message = StringBuilder(etChat.text.toString())
            if (etChat.text.toString().isNotEmpty() && message.trim().isNotEmpty()) {
                // Sends on the IME send action or on the Enter key's down event, so a single key
                // press does not also fire on key-up.
                if (actionId == EditorInfo.IME_ACTION_SEND || (event?.keyCode == KeyEvent.KEYCODE_ENTER && event?.action == KeyEvent.ACTION_DOWN)) {
                    // 엔터 키 클릭 처리
                    sendMessageListener.send(etChat.text.toString())
                }
            }
            // Always returns true, consuming the action even for blank text, so the keyboard's
            // default handling never runs.
            return@setOnEditorActionListener true
        }
    }

    fun setHint(hint: String) {
        etChat.hint = hint
    }

    fun setSendBtnText(text: String) {
        btSend.text = text
    }

    fun setMaxLength(max: Int) {
        // Replaces any existing filters with this single length filter.
        etChat.filters = arrayOf(InputFilter.LengthFilter(max))
    }

    fun clear() {
        etChat.setText("")
    }

    fun setOnSendMessageListener(callback: (String) -> Unit) {
        sendMessageListener = object : SendMessageListener {
            override fun send(message: String) {
                callback(message)
            }
        }
    }

    fun setOnHeightChangeListener(callback:(Int)->Unit){
        heightChangeListener = object : HeightChangeListener {
            override fun height(height: Int) {
                callback(height)
            }
        }
    }

    fun update(isMiniPlayerMode: Boolean) {
        if (isMiniPlayerMode) {
            setBackgroundResource(R.drawable.ixmerio_shape_chat_view_background)
        }else{
            setBackgroundColor(Color.WHITE)
        }
    }

    fun show() {
        visibility = View.VISIBLE
        etChat.requestFocus()
        // Reports the height before the soft keyboard is requested.
        heightChangeListener?.height(height)
        inputMethodManager.showSoftInput(etChat, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hide() {
        visibility = View.GONE
        inputMethodManager.hideSoftInputFromWindow(etChat.windowToken, 0)
    }

    /**
     * Checks only this view's own visibility and ignores whether its ancestors are visible.
     */
    override fun isShown(): Boolean {
        return visibility == View.VISIBLE
    }

    fun setCustomFontTypeface(regular: Typeface?, bold: Typeface?) {
        // A null typeface leaves the current font unchanged.
        regular?.also { typeface ->
            etChat.typeface = typeface
        }
        bold?.also { typeface ->
            btSend.typeface = typeface
        }
    }

}
