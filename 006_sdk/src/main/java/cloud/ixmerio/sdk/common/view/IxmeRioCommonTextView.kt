/*
 * A text view that follows the shared typeface in IxmeRioCommon's LiveData: it observes changes
 * when its context is a LifecycleOwner, and it reapplies the current value each time it is
 * attached to a window.
 */
package cloud.ixmerio.sdk.common.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.annotation.Keep
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.LifecycleOwner
import cloud.ixmerio.sdk.common.IxmeRioCommon

@Keep
open class IxmeRioCommonTextView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) :
    AppCompatTextView(context, attributeSet, defStyleAttr) {

    /**
     * With any other context no observer is registered, so only attach-time updates apply.
     */
    init {
        (context as? LifecycleOwner)?.let { lifecycleOwner ->
            IxmeRioCommon.typefaceLiveData.observe(lifecycleOwner) { newTypeface: Typeface? ->
                typeface = newTypeface
            }
        }
        includeFontPadding = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A null value leaves the current typeface unchanged.
        IxmeRioCommon.typefaceLiveData.value?.let {
            typeface = it
        }
    }


}
