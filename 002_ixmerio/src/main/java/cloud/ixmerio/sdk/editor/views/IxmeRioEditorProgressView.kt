/*
 * A ConstraintLayout that shows the editor's processing status as text, inflating its layout the
 * first time a child view is accessed. setProgress, setLoading and cancel all overwrite the same
 * text view, so whichever is called last decides the message.
 */
package cloud.ixmerio.sdk.editor.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.IntRange
import androidx.constraintlayout.widget.ConstraintLayout
import cloud.ixmerio.sdk.R
import kotlin.math.min

class IxmeRioEditorProgressView
@JvmOverloads
constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attributeSet, defStyleAttr) {
        private val view by lazy { inflate(context, R.layout.view_editor_progress_ixmerio, this) }
        private val progressBar by lazy { view.findViewById<ProgressBar>(R.id.progressBar) }
        private val tvProgress by lazy { view.findViewById<TextView>(R.id.tvProgress) }


    fun setProgress(
        @IntRange(from = 0, to = 100)
        progress: Int
    ) {
        // Zero shows the preparing message instead of a percentage; other values are capped at
        // 100, so 130 is formatted as 100, while negative values are not clamped.
        if (progress == 0) {
            tvProgress.text = context.getString(R.string.editor_preparing_ixmerio)
        } else {
            tvProgress.text = context.getString(R.string.editor_progress_ixmerio, min(progress, 100))
        }
    }

    fun setLoading() {
        tvProgress.text = context.getString(R.string.editor_loading_ixmerio)
    }

    fun cancel(){
        tvProgress.text = context.getString(R.string.editor_encoding_cancel_ixmerio)
    }
}
