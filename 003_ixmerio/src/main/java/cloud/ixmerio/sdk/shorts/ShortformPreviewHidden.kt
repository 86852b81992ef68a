/*
 * Runs when a preview is hidden. It picks the short the player is showing, reports it either as a
 * native trace or as a bridge message, and then releases the preview.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import kotlinx.coroutines.launch

internal class ShortformPreviewHidden(
    private val shortsList: List<IxmeRioShortformData>?,
    private val preview: IxmeRioShortformPreview?,
    private val isNativeEventTrace: Boolean,
    private val activity: Activity,
    private val parentSrn: String?,
    private val referrer: String?
) : () -> Unit {
    override fun invoke() {
        // The index falls back to 0 when there is no player. An out-of-range index or a null list
        // gives a null short; for example, index 3 in a three-item list.
        val selectedShort = shortsList?.let { list ->
            val index = preview?.playerView?.currentMediaItemIndex ?: 0
            list.getOrNull(index)
        }

        // The trace is launched only when the activity is a LifecycleOwner; otherwise nothing is
        // reported on this path.
        if (isNativeEventTrace) {
            (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                sendPreviewHiddenTrace(selectedShort, parentSrn, referrer)
            }
        } else {
            IxmeRioShortformBridgeObserver.sendMessage(
                IxmeRioShortformCustomerSendingMessage.ON_SHORTFORM_PREVIEW_HIDDEN,
                IxmeRioShortformMessageOnShortformPreviewHidden(selectedShort)
            )
        }
        // The short was resolved before this point and the trace does not use the preview, so
        // releasing here does not affect the launched trace.
        preview?.release()
    }
}
