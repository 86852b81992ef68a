/*
 * Reports that the preview was shown. The handler event comes first, then a VIEW trace for
 * PREVIEW_SHOWN.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import cloud.ixmerio.sdk.network.IxmeRioEvent
import cloud.ixmerio.sdk.network.request.IxmeRioShortformEventTraceRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

/**
 * The handler receives this context argument rather than preview.context. Srn and referrer still
 * come from the preview.
 */
internal suspend fun previewShownTrace(
    preview: IxmeRioShortformPreview,
    context: Context,
    shorts: IxmeRioShortformData?
) {
    preview.handler?.onEvent(
        context,
        null,
        "PREVIEW_SHOWN",
        IxmeRioShortformMessageShortsInNative(shorts).toMap()
    )
    val payload = IxmeRioShortformEventTraceRequest(
        preview.parentSrn ?: shorts?.srn,
        "PREVIEW_SHOWN",
        "VIEW",
        "PREVIEW",
        referrer = preview.referrer
    )
    IxmeRioEvent.sendShortformEventTrace(payload)
}
