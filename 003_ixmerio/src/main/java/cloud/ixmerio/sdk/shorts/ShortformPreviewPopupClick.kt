/*
 * Handles a tap on a preview popup. It resolves the short the player is on, optionally starts the
 * transition animation, launches the open flow, and reports the tap as a native trace or as a
 * bridge message. Both launches use the activity's lifecycle scope, so they are skipped for
 * activities that are not LifecycleOwners.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import kotlinx.coroutines.launch

internal class ShortformPreviewPopupClick(
    private val shortsList: List<IxmeRioShortformData>?,
    private val preview: IxmeRioShortformPreview?,
    private val canTransition: Boolean,
    private val activity: Activity,
    private val isNativeEventTrace: Boolean,
    private val referrer: String?,
    private val relatedData: IxmeRioShortformRelatedData?,
    private val parentSrn: String?
) : () -> Unit {
    override fun invoke() {
        // Uses the same selection rule as the hidden handler: index 0 when there is no player, and
        // a null short when the index is out of range.
        val selectedShort = shortsList?.let { list ->
            val index = preview?.playerView?.currentMediaItemIndex ?: 0
            list.getOrNull(index)
        }
        // The animation is set up synchronously, before the open coroutine is launched.
        if (canTransition) {
            IxmeRioShortform.setPreviewTransitionAnimation(activity, preview)
        }
        (activity as? LifecycleOwner)?.lifecycleScope?.launch {
            runPreviewClickOpen(activity, selectedShort, referrer, relatedData)
        }
        if (isNativeEventTrace) {
            (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                sendPreviewClickShowTrace(selectedShort, parentSrn, referrer)
            }
        } else {
            IxmeRioShortformBridgeObserver.sendMessage(
                IxmeRioShortformCustomerSendingMessage.ON_CLICK_SHORTFORM_PREVIEW,
                IxmeRioShortformMessageOnClickShortformPreview(selectedShort)
            )
        }
    }
}
