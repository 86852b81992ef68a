/*
 * Reports a closed preview: the handler gets a PREVIEW_CLICK_CLOSE event carrying the selected
 * short as JSON, then the trace service records the same event.
 */
package cloud.ixmerio.sdk.shorts

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.network.IxmeRioShortformServiceImpl
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

internal suspend fun sendPreviewClickCloseTrace(selectedShort: IxmeRioShortformData?, preview: IxmeRioShortformPreview) {
    // Any throwable is swallowed, so a failing handler call also skips the trace call.
    try {
        IxmeRioShortform.handler.onEvent(
            "PREVIEW_CLICK_CLOSE",
            IxmeRioShortformMessageShortsInNative(
                selectedShort
            ).toJson()
        )

        // The preview's parentSrn wins; the short's srn is sent only when parentSrn is null.
        IxmeRioShortformServiceImpl().eventTrace(
            IxmeRioCommon.accessKey,
            preview.parentSrn ?: selectedShort?.srn,
            "PREVIEW_CLICK_CLOSE",
            "UI",
            "PREVIEW",
            referrer = preview.referrer
        )
    } catch (_: Throwable) {
    }
}
