/*
 * Shows a bottom sheet where the user types a bitrate and checks it live against the range 800 to
 * 6000; getBitrate reads the value back. onCreate sets the layout and a text watcher, and the text
 * that updateBitrateText writes fires that watcher too. While the number is out of range the sheet
 * cannot be cancelled.
 */
package cloud.ixmerio.sdk.webrtc

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import cloud.ixmerio.sdk.common.utils.IxmeRioPreferencesUtil
import cloud.ixmerio.sdk.network.IxmeRioNetwork

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

internal class IxmeRioWebRTCStreamerBitrateDialog(context: Context, private val preference: IxmeRioPreferencesUtil) : BottomSheetDialog(context) {

	/**
	 * Read only after onCreate has set the layout, since lazy keeps the result of the first
	 * lookup.
	 */
	private val editText by lazy {
		findViewById<EditText>(R.id.dialogBitrateEdit)
	}
	private val contentText by lazy {
		findViewById<TextView>(R.id.dialogBitrateContent)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.dialog_webrtc_bitrate_ixmerio)
		window?.setWindowAnimations(R.style.ixmerio_webrtc_bottom_dialog_style)
		// Height is 85% of the screen, e.g. 1700 px on a display 2000 px tall.
		window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, (context.resources.displayMetrics.heightPixels*0.85).toInt())
		window?.setGravity(Gravity.BOTTOM)
		window?.setDimAmount(0f)
		behavior.state = BottomSheetBehavior.STATE_EXPANDED
		editText?.addTextChangedListener(object : TextWatcher {

			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
				// Text that is not a whole number, such as empty text, leaves the message,
				// background and cancelable state as they were.
				val integer = editText?.text?.toString()?.toIntOrNull() ?: return
				// Both bounds are inclusive: 800 and 6000 pass, while 799 shows the lower message
				// and blocks cancelling.
				if(integer < 800) {
					contentText?.setText(R.string.ixmerio_webrtc_stream_bitrate_content_lower)
					contentText?.setTextColor(Color.parseColor("#E0103A"))
					editText?.setBackgroundResource(R.drawable.shape_webrtc_bitrate_edit_warn_ixmerio)
				} else if(integer > 6000 ) {
					contentText?.setText(R.string.ixmerio_webrtc_stream_bitrate_content_higher)
					contentText?.setTextColor(Color.parseColor("#E0103A"))
					editText?.setBackgroundResource(R.drawable.shape_webrtc_bitrate_edit_warn_ixmerio)
				} else {
					contentText?.setText(R.string.ixmerio_webrtc_stream_bitrate_content)
					contentText?.setTextColor(Color.parseColor("#707070"))
					editText?.setBackgroundResource(R.drawable.shape_webrtc_bitrate_edit_ixmerio)
					setCancelable(true)
					return
				}
				setCancelable(false)
			}

			override fun afterTextChanged(s: Editable?) {
			}
		})
	}

	fun getBitrate() : Int {
		// Text that does not parse yields 3000; an out-of-range number is returned as typed.
		return editText?.text?.toString()?.toIntOrNull() ?: 3000
	}

	fun updateBitrateText() {
		val editText = editText ?: return
		// Tries the saved preference first, then the streaming config's start bitrate, then 3000.
		val bitrate = preference.getBitrate() ?:
		IxmeRioNetwork.getStreamingConfig()?.videoStartBitrate ?:
		3000
		editText.setText("$bitrate")
		// Puts the cursor after the last digit.
		editText.setSelection(editText.text.length)
	}

	fun clearFocus() {
		editText?.clearFocus()
	}

	override fun dismiss() {
		// Any exception from dismissing or showing is swallowed, so the caller sees no failure.
		try {
			super.dismiss()
		} catch (e: Exception) {
		}
	}

	override fun show() {
		try {
			super.show()
		} catch (e: Exception) {
		}
	}
}
