/*
 * Runs when the preview popup is hidden. It resolves the current clip through the preview and
 * reports PREVIEW_HIDDEN. That report is either a handler event plus a VIEW trace launched in the
 * activity's lifecycle scope, or a bridge message. After that it releases the video and destroys
 * the preview. Release and destroy do not wait for the launched native report to finish.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.network.IxmeRioEvent
import cloud.ixmerio.sdk.network.request.IxmeRioShortformEventTraceRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import kotlinx.coroutines.launch

internal class ShowPopupHiddenAction(
    private val shortsList: List<IxmeRioShortformData>,
    private val preview: IxmeRioShortformPreview,
    private val isNativeEventTrace: Boolean,
    private val activity: Activity,
    private val handler: IxmeRioShortformHandler?,
    private val parentSrn: String?,
    private val referrer: String?
) : () -> Unit {
    override fun invoke() {
        val shorts = preview.currentShortform(shortsList)
        if (isNativeEventTrace) {
            // An activity that is not a LifecycleOwner sends no native report, but the video is
            // still released and the preview destroyed.
            if (activity is LifecycleOwner) {
                activity.lifecycleScope.launch {
                    handler?.onEvent(
                        context = activity,
                        messenger = null,
                        command = "PREVIEW_HIDDEN",
                        payload = IxmeRioShortformMessageShortsInNative(shorts).toMap()
                    )
                    // The parent srn wins over the clip's own srn, and no session id is attached
                    // to this trace.
                    IxmeRioEvent.sendShortformEventTrace(
                        IxmeRioShortformEventTraceRequest(
                            srn = parentSrn ?: shorts?.srn,
                            eventName = "PREVIEW_HIDDEN",
                            eventType = "VIEW",
                            eventCategory = "PREVIEW",
                            referrer = referrer
                        )
                    )
                }
            }
        } else {
            IxmeRioShortformBridgeInterface.sendMessage(IxmeRioShortformCustomerSendingMessage.ON_SHORTFORM_PREVIEW_HIDDEN, IxmeRioShortformMessageOnShortformPreviewHidden(shorts))
        }
        // Both paths reach this point, and the video is released before the preview is destroyed.
        preview.releaseVideo()
        preview.destroy()
    }
}
