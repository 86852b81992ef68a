/*
 * Records a tap on the preview popup in two ways. It first notifies the handler with the
 * PREVIEW_CLICK_SHOW command and the short as payload. It then sends an event trace with the same
 * name. A null handler skips only the notification; the trace is still sent.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import cloud.ixmerio.sdk.network.IxmeRioEvent
import cloud.ixmerio.sdk.network.request.IxmeRioShortformEventTraceRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

private class ShowPopupTraceAction(
    private val handler: IxmeRioShortformHandler?,
    private val activity: Activity,
    private val shorts: IxmeRioShortformData?,
    private val parentSrn: String?,
    private val ixmerioSessionId: String?,
    private val referrer: String?,
) {
    suspend operator fun invoke() {
        handler?.onEvent(
            context = activity,
            messenger = null,
            command = "PREVIEW_CLICK_SHOW",
            payload = IxmeRioShortformMessageShortsInNative(shorts = shorts).toMap()
        )
        // The related response's srn is preferred over the short's own srn. If both are null, the
        // trace goes out with a null srn.
        val srn = parentSrn ?: shorts?.srn
        IxmeRioEvent.sendShortformEventTrace(
            IxmeRioShortformEventTraceRequest(
                srn = srn,
                eventName = "PREVIEW_CLICK_SHOW",
                eventType = "UI",
                eventCategory = "PREVIEW",
                ixmerioSessionId = ixmerioSessionId,
                referrer = referrer
            )
        )
    }
}
