/*
 * Reports a tap on the preview's close control. The handler, if set, gets a PREVIEW_CLICK_CLOSE
 * event with the item's map first, and then a UI trace request is sent.
 */
package cloud.ixmerio.sdk.shorts

import cloud.ixmerio.sdk.network.IxmeRioEvent
import cloud.ixmerio.sdk.network.request.IxmeRioShortformEventTraceRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

internal suspend fun previewClickCloseTrace(
    preview: IxmeRioShortformPreview,
    shorts: IxmeRioShortformData?
) {
    preview.handler?.onEvent(
        preview.context,
        null,
        "PREVIEW_CLICK_CLOSE",
        IxmeRioShortformMessageShortsInNative(shorts).toMap()
    )
    // The trace uses the parent srn when present, else the item's own srn; both may be null.
    val payload = IxmeRioShortformEventTraceRequest(
        preview.parentSrn ?: shorts?.srn,
        "PREVIEW_CLICK_CLOSE",
        "UI",
        "PREVIEW",
        referrer = preview.referrer
    )
    IxmeRioEvent.sendShortformEventTrace(payload)
}
