/*
 * Handles the preview popup being hidden. It reads the current item and reports the hide, either
 * through previewHiddenTrace in the activity's lifecycle scope or as a bridge message. It then
 * releases the video and destroys the preview. Teardown runs on every call, even when no report is
 * launched.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import kotlinx.coroutines.launch

internal class ShowPopupOnHidden(
    private val shortsList: List<IxmeRioShortformData>,
    private val preview: IxmeRioShortformPreview,
    private val isNativeEventTrace: Boolean,
    private val activity: Activity,
    private val handler: IxmeRioShortformHandler?,
    private val parentSrn: String?,
    private val referrer: String?
) : () -> Unit {
    override fun invoke() {
        // The item is read before releaseVideo and destroy run below. It is null if no item
        // matches the current stream.
        val currentShortsOnPopupHidden  = preview.currentShortform(shortsList)
        // With native tracing on but an activity that isn't a LifecycleOwner, neither the handler
        // nor the trace receives the hide.
        if (isNativeEventTrace) {
            if (activity is LifecycleOwner) {
                activity.lifecycleScope.launch {
                    previewHiddenTrace(
                        handler,
                        activity,
                        currentShortsOnPopupHidden,
                        parentSrn,
                        referrer
                    )
                }
            }
        } else {
            IxmeRioShortformBridgeInterface.sendMessage(
                IxmeRioShortformCustomerSendingMessage.ON_SHORTFORM_PREVIEW_HIDDEN,
                IxmeRioShortformMessageOnShortformPreviewHidden(
                    currentShortsOnPopupHidden
                )
            )
        }
        // The video is released before the preview is destroyed. Both steps run whichever
        // reporting route was taken.
        preview.releaseVideo()
        preview.destroy()
    }
}
