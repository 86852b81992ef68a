/*
 * Handles a click on the preview's close control as a suspend function of a coroutine scope: it
 * tells the preview's handler about PREVIEW_CLICK_CLOSE, then sends a UI event trace in the same
 * coroutine without launching anything.
 */
package cloud.ixmerio.sdk.shorts

import cloud.ixmerio.sdk.network.IxmeRioEvent
import cloud.ixmerio.sdk.network.request.IxmeRioShortformEventTraceRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import kotlinx.coroutines.CoroutineScope

internal class PreviewCloseClickAction(private val preview: IxmeRioShortformPreview, private val shorts: IxmeRioShortformData?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scope.run {
            // Nothing is sent to a handler when the preview has none, but the trace below is still
            // sent.
            preview.handler?.onEvent(
                context = preview.context,
                messenger = null,
                command = "PREVIEW_CLICK_CLOSE",
                payload = IxmeRioShortformMessageShortsInNative(shorts).toMap()
            )
            // The preview's parent srn takes priority over the clip's own srn, and the srn is null
            // when both are null.
            IxmeRioEvent.sendShortformEventTrace(
                IxmeRioShortformEventTraceRequest(
                    srn = preview.parentSrn ?: shorts?.srn, eventName = "PREVIEW_CLICK_CLOSE", eventType = "UI", eventCategory = "PREVIEW", referrer = preview.referrer
                )
            )
        }
    }
}
