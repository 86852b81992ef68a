/*
 * Button that, if its context is a LifecycleOwner, applies each typeface emitted by
 * IxmeRioCommon.typefaceLiveData; otherwise it keeps its style's typeface.
 */
package cloud.ixmerio.sdk.common.view

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.Keep
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.LifecycleOwner
import cloud.ixmerio.sdk.common.IxmeRioCommon

@Keep
open class IxmeRioCommonButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = androidx.appcompat.R.attr.buttonStyle) : AppCompatButton(context, attrs, defStyleAttr) {
    /**
     * Observation is tied to the context's lifecycle, not to the view's own attachment.
     */
    init {
        (context as? LifecycleOwner)?.let { onwer ->
            IxmeRioCommon.typefaceLiveData.observe(onwer){
                typeface = it
            }
        }
    }

}
