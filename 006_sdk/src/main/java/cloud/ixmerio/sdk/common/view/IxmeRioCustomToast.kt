/*
 * A dialog used as a toast, anchored at the top with no dimming. Callers set its text from a
 * string resource or a plain string and then show it. Showing starts a coroutine on the given
 * owner's lifecycle scope that dismisses it after two seconds. Dismissing by tap, back or an
 * outside touch cancels that pending coroutine.
 */
package cloud.ixmerio.sdk.common.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioBaseDialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IxmeRioCustomToast(context: Context, private val lifecycleOwner: LifecycleOwner) :
    IxmeRioBaseDialog(context) {
    private val textView: TextView by lazy {
        findViewById(R.id.alertText)
    }

    private var job: Job? = null

    init {
        setContentView(R.layout.dialog_toast_message_ixmerio)
        // Wrap-content size and a transparent background leave only the inflated layout's own
        // drawing visible.
        window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setGravity(Gravity.TOP)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    fun setText(@StringRes stringResId: Int) {
        textView.setText(stringResId)
    }

    fun setText(text: String) {
        textView.text = text
    }

    override fun show() {
        super.show()
        // Auto-dismiss after two seconds
        job = lifecycleOwner.lifecycleScope.launch {
            delay(2000L)
            dismiss()
        }
    }

    override fun dismiss() {
        super.dismiss()
        job?.cancel()
    }
}
