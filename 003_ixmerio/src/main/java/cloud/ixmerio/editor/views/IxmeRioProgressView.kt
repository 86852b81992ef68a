/*
 * Shows a text status for an encoding job: a preparing message at zero, a formatted progress
 * message for any other value, and a cancel message on request. The layout is inflated the first
 * time one of its views is used.
 */
package cloud.ixmerio.editor.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import cloud.ixmerio.sdk.R

import kotlin.math.min

class IxmeRioProgressView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attributeSet, defStyleAttr)
{
    private val view : View by lazy { View.inflate(context, R.layout.view_progress_ixmerio, this) }

    private val progressBar : ProgressBar by lazy { view.findViewById(R.id.progressBar) }

    private val tvProgress : TextView by lazy { view.findViewById(R.id.tvProgress) }

    fun setProgress(progress : Int)
    {
        if (progress == 0)
        {
            tvProgress.text= context.getString(R.string.ixmerio_preparing)
        } else
        {
            // Values above 100 are capped, so 150 shows as 100, while negative values pass through
            // unchanged.
            tvProgress.text = context.getString(R.string.ixmerio_progress, min(progress, 100))
        }
    }

    fun cancel()
    {
        tvProgress.text = context.getString(R.string.ixmerio_encoding_cancel)
    }
}
