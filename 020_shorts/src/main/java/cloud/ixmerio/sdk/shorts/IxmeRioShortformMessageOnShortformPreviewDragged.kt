package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

/**
 * Sent to the pages when the viewer drags the preview popup.
 */
@Keep
internal data class IxmeRioShortformMessageOnShortformPreviewDragged(
    val shortsList: List<IxmeRioShortformData>?,
) : IxmeRioShortformBaseMessage()
