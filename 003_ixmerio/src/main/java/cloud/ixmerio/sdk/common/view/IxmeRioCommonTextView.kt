/*
 * Text view that, if its context is a LifecycleOwner, applies each typeface emitted by
 * IxmeRioCommon.typefaceLiveData; otherwise it keeps its style's typeface.
 */
package cloud.ixmerio.sdk.common.view

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.Keep
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.LifecycleOwner
import cloud.ixmerio.sdk.common.IxmeRioCommon

@Keep
open class IxmeRioCommonTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle) : AppCompatTextView(context, attrs, defStyleAttr) {
    /**
     * Observation follows the context's lifecycle, not the view's own attachment.
     */
    init {
        (context as? LifecycleOwner)?.let { onwer ->
            IxmeRioCommon.typefaceLiveData.observe(onwer){
                typeface = it
            }
        }
    }
}
