package cloud.ixmerio.sdk.common.chat

import android.content.Context
import android.util.AttributeSet
import cloud.ixmerio.sdk.common.view.IxmeRioCommonEditText

/**
 * The text field of the chat input bar.
 */
class IxmeRioChatEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : IxmeRioCommonEditText(context, attrs, defStyleAttr)
