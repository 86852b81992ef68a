/*
 * A ConstraintLayout that inflates its own progress layout into itself when built and exposes the
 * inner ProgressBar, found by id.
 */
package cloud.ixmerio.sdk.common.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import cloud.ixmerio.sdk.R

class IxmeRioCommonProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Looked up on first access, which is safe once construction has run the inflate below.
     */
    val progress : ProgressBar by lazy { findViewById(R.id.commonProgressBar) }

    init {
        inflate(context, R.layout.view_common_progress_ixmerio,this)
    }
}
