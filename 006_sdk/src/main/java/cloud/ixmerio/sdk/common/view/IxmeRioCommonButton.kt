/*
 * A button that follows the SDK's shared typeface. When the context is a LifecycleOwner, it
 * observes IxmeRioCommon.typefaceLiveData for updates. On each attach it applies the current
 * value, which also covers contexts that are not lifecycle owners.
 */
package cloud.ixmerio.sdk.common.view

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import androidx.annotation.Keep
import androidx.appcompat.R
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.LifecycleOwner
import cloud.ixmerio.sdk.common.IxmeRioCommon

@Keep
open class IxmeRioCommonButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr) {

    init {
        (context as? LifecycleOwner)?.let {
            IxmeRioCommon.typefaceLiveData.observe(it) { tf ->
                typeface = tf
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            // Removes the default press and elevation animation on API 21 and above.
            stateListAnimator = null

        includeFontPadding = false

        isAllCaps = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        IxmeRioCommon.typefaceLiveData.value?.let {
            typeface = it
        }
    }
}
