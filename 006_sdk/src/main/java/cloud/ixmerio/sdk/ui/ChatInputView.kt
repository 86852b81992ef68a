/*
 * Provides a chat input row built from an inflated layout holding an edit field and a send button.
 * Text is handed to a send callback either by tapping the button or by an IME send or hardware
 * Enter action. A text watcher keeps the button enabled only while the text has non-whitespace
 * content, and reports this view's height to an optional height callback on every change. The send
 * callback must be registered through setOnSendMessageListener before the user can send, because
 * both send paths call it unconditionally.
 */
package cloud.ixmerio.sdk.ui

import android.content.Context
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
import cloud.ixmerio.sdk.common.chat.IxmeRioChatEditText

internal class ChatInputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int? = 0
) : ConstraintLayout(context, attrs, defStyleAttr!!) {

    private lateinit var chatEditText: IxmeRioChatEditText
    private lateinit var sendButton: Button
    private var inputMethodManager: InputMethodManager? = null
    private var heightChangeListener: HeightChangeListener?=null

    interface SendMessageListener{
        fun onSendMessage(message: String)
    }

    interface HeightChangeListener{
        fun onHeightChanged(height: Int)
    }

    /**
     * Wraps the lambda in a SendMessageListener; calling this again replaces the previous
     * listener.
     */
    fun setOnSendMessageListener(listener:(message: String)->Unit){
        sendMessageListener = object: SendMessageListener{
            override fun onSendMessage(message: String) {
                listener.invoke(message)
            }
        }
    }

    init {
        initViews(context)
    }


    private fun initViews(context: Context) {
        inflate(context, R.layout.view_chat_input_ixmerio, this)
        chatEditText = findViewById(R.id.etChat)
        sendButton = findViewById(R.id.btSend)
        // Sends the raw text, untrimmed, and does not clear the field afterwards.
        sendButton.setOnClickListener {
            sendMessageListener.onSendMessage(chatEditText.text.toString())
        }
        chatEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Whitespace-only text such as "   " trims to empty and disables the button; the
            // height callback fires on every change, whether or not the height actually differs.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let { text ->
                    sendButton.isEnabled = text.isNotEmpty() && text.trim().isNotEmpty()
                }
                heightChangeListener?.onHeightChanged(this@ChatInputView.height)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        chatEditText.setOnEditorActionListener { v, actionId, event ->
            val text = chatEditText.text.toString()
            val trimmedText = StringBuilder(text).trim()
            // The handler returns true for every action, so the editor action counts as handled
            // even when empty or blank text blocks sending.
            if (text.isNotEmpty() && trimmedText.isNotEmpty()) {
                // IME send action or a hardware enter key press both send the message
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                    (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
                ) {
                    sendMessageListener.onSendMessage(chatEditText.text.toString())
                }
            }
            true
        }
        inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    fun setHint(hint: String) {
        chatEditText.hint = hint
    }

    fun setSendBtnText(text: String) {
        sendButton.text = text
    }

    /**
     * Replaces any existing filters with a single length filter; filters act on later edits, so
     * text already longer than maxLength stays as it is.
     */
    fun setMaxLength(maxLength: Int) {
        this.chatEditText.filters = arrayOf(
            InputFilter.LengthFilter(maxLength)
        )
    }

    fun setOnHeightChangeListener(listener: (height: Int)->Unit){
        heightChangeListener = object : HeightChangeListener{
            override fun onHeightChanged(height: Int) {
                listener.invoke(height)
            }
        }
    }

    /**
     * Set only by setOnSendMessageListener; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sendMessageListener: SendMessageListener

    /**
     * Checks only this view's own visibility, whereas View.isShown also requires every ancestor to
     * be visible.
     */
    override fun isShown(): Boolean {
        return visibility == View.VISIBLE
    }
}
