/*
 * Reports that a preview was hidden: the handler gets PREVIEW_HIDDEN with the short as JSON, and
 * the trace service records it under the "VIEW" and "PREVIEW" labels.
 */
package cloud.ixmerio.sdk.shorts

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.network.IxmeRioShortformServiceImpl
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

internal suspend fun sendPreviewHiddenTrace(short: IxmeRioShortformData?, parentSrn: String?, shortsListReferrer: String?) {
    // This call sits outside the try, so its exceptions reach the caller's coroutine and the trace
    // call is skipped.
    IxmeRioShortform.handler.onEvent(
        "PREVIEW_HIDDEN",
        IxmeRioShortformMessageShortsInNative(
            short
        ).toJson()
    )
    try {
        IxmeRioShortformServiceImpl().eventTrace(
            IxmeRioCommon.accessKey,
            parentSrn ?: short?.srn,
            "PREVIEW_HIDDEN",
            "VIEW",
            "PREVIEW",
            referrer = shortsListReferrer
        )
    } catch (_: Throwable) {
    }
}
