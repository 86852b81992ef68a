package cloud.ixmerio.sdk.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * The direct streamer's microphone level indicator (a plain view in the layout).
 */
class IxmeRioWebRTCAudioLevelMeter @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr)
