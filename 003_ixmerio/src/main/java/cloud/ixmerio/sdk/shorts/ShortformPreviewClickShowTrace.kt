/*
 * Reports a tap that opens a preview: the handler gets PREVIEW_CLICK_SHOW with the selected short
 * as JSON, then the trace service records it, with parentSrn and referrer supplied by the caller.
 */
package cloud.ixmerio.sdk.shorts

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.network.IxmeRioShortformServiceImpl
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

internal suspend fun sendPreviewClickShowTrace(selectedShort: IxmeRioShortformData?, parentSrn: String?, referrer: String?) {
    try {
        IxmeRioShortform.handler.onEvent(
            "PREVIEW_CLICK_SHOW",
            IxmeRioShortformMessageShortsInNative(
                selectedShort
            ).toJson()
        )

        // Falls back to the short's srn only when parentSrn is null, so a null short with a null
        // parentSrn sends a null srn.
        IxmeRioShortformServiceImpl().eventTrace(
            IxmeRioCommon.accessKey,
            parentSrn ?: selectedShort?.srn,
            "PREVIEW_CLICK_SHOW",
            "UI",
            "PREVIEW",
            referrer = referrer
        )
    } catch (_: Throwable) {
    }
}
