/*
 * Shows encoding status as a text label inside a lazily inflated layout. Callers push either a
 * percentage or a cancel state, and each call only rewrites the label.
 */
package cloud.ixmerio.sdk.editor.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.IntRange
import androidx.constraintlayout.widget.ConstraintLayout
import cloud.ixmerio.sdk.editor.R
import kotlin.math.min

class IxmeRioProgressView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attributeSet, defStyleAttr) {
    /**
     * Inflating attaches the layout to this view on first access, and the label lookup below goes
     * through it, so the first text update triggers inflation.
     */
    private val view: View by lazy {
        inflate(context, R.layout.view_progress_ixmerio, this)
    }
    private val progressBar: ProgressBar by lazy {
        view.findViewById(R.id.progressBar)
    }
    private val tvProgress: TextView by lazy {
        view.findViewById(R.id.tvProgress)
    }

    /**
     * Zero shows the preparing message. Any other value above 100 is capped before formatting, so
     * 150 is shown as 100.
     */
    fun setProgress(@IntRange(from = 0, to = 100) progress: Int) {
        if(progress == 0)
            tvProgress.text = context.getString(R.string.ixmerio_preparing)
        else
            tvProgress.text = context.getString(R.string.ixmerio_progress,min(progress, 100))
    }

    /**
     * No progress value is stored, so a later setProgress call overwrites this message.
     */
    fun cancel() {
        tvProgress.text = context.getString(R.string.ixmerio_encoding_cancel)
    }
}
