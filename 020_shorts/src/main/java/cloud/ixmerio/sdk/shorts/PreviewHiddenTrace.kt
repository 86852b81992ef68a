/*
 * Reports that the preview was hidden. The handler gets a PREVIEW_HIDDEN event and a VIEW trace is
 * then sent. Handler, parent srn and referrer arrive as arguments rather than being read from a
 * preview.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import cloud.ixmerio.sdk.network.IxmeRioEvent
import cloud.ixmerio.sdk.network.request.IxmeRioShortformEventTraceRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

internal suspend fun previewHiddenTrace(
    handler: IxmeRioShortformHandler?,
    activity: Activity,
    shorts: IxmeRioShortformData?,
    parentSrn: String?,
    referrer: String?
) {
    handler?.onEvent(
        activity,
        null,
        "PREVIEW_HIDDEN",
        IxmeRioShortformMessageShortsInNative(shorts).toMap()
    )
    // The parent srn wins over the item's srn; with a null item and no parent srn the srn sent is
    // null.
    val payload = IxmeRioShortformEventTraceRequest(
        parentSrn ?: shorts?.srn,
        "PREVIEW_HIDDEN",
        "VIEW",
        "PREVIEW",
        referrer = referrer
    )
    IxmeRioEvent.sendShortformEventTrace(payload)
}
