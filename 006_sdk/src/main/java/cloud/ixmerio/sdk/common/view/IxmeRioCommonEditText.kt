/*
 * An edit text that follows the SDK's shared typeface the same way IxmeRioCommonButton does. It
 * uses a lifecycle-bound observer when the context is a LifecycleOwner and applies the current
 * value on each attach.
 */
package cloud.ixmerio.sdk.common.view

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.Keep
import androidx.appcompat.R
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.LifecycleOwner
import cloud.ixmerio.sdk.common.IxmeRioCommon

@Keep
open class IxmeRioCommonEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    init {
        (context as? LifecycleOwner)?.let {
            IxmeRioCommon.typefaceLiveData.observe(it) { tf ->
                typeface = tf
            }
        }

        // Removes the extra top and bottom space the font would otherwise reserve around the text.
        includeFontPadding = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        IxmeRioCommon.typefaceLiveData.value?.let {
            typeface = it
        }
    }
}
