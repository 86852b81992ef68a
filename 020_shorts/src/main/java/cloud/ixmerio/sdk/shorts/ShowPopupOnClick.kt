/*
 * Acts as the preview's click callback. It picks the item at the preview's current index and may
 * set a transition animation. It then launches the popup action unless a custom action is used.
 * Finally it reports the click, either as a native trace in the activity's lifecycle scope or as a
 * bridge message.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import kotlinx.coroutines.launch

internal class ShowPopupOnClick(
    private val shortsList: List<IxmeRioShortformData>,
    private val preview: IxmeRioShortformPreview,
    private val canTransition: Boolean,
    private val activity: Activity,
    private val useCustomAction: Boolean,
    private val isNativeEventTrace: Boolean,
    private val handler: IxmeRioShortformHandler?,
    private val referrer: String?,
    private val relatedData: IxmeRioShortformRelatedData,
    private val parentSrn: String?
) : () -> Unit {

    override fun invoke() {
        // One session id is made per click and is shared by the popup action and the trace, so
        // both refer to the same click.
        val ixmerioSeesionIdOnClick = IxmeRioCommon.makeIxmerioSeesionId()
        // getOrNull yields null when the index is out of range, e.g. index 3 in a list of 3 items.
        // The null is then passed on to the action, the trace and the bridge message.
        val currentShortsOnClick  = shortsList.getOrNull(preview.currentMediaItemIndex)
        // The animation is set before the popup action coroutine is launched.
        if (canTransition) {
            IxmeRioShortform.setPreviewTransitionAnimation(
                activity,
                preview
            )
        }
        if (!useCustomAction) {
            // When the activity is not a LifecycleOwner, nothing is launched and the popup action
            // is skipped without notice.
            if (activity is LifecycleOwner) {
                activity.lifecycleScope.launch {
                    onPopupClickAction(
                        handler,
                        preview,
                        activity,
                        currentShortsOnClick,
                        referrer,
                        ixmerioSeesionIdOnClick,
                        relatedData
                    )
                }
            }
        }
        // Only one reporting route runs per click. The bridge message is sent only when native
        // tracing is off.
        if (isNativeEventTrace) {
            if (activity is LifecycleOwner) {
                activity.lifecycleScope.launch {
                    onPopupClickTrace(
                        handler,
                        activity,
                        currentShortsOnClick,
                        parentSrn,
                        ixmerioSeesionIdOnClick,
                        referrer
                    )
                }
            }
        } else {
            IxmeRioShortformBridgeInterface.sendMessage(
                IxmeRioShortformCustomerSendingMessage.ON_CLICK_SHORTFORM_PREVIEW,
                IxmeRioShortformMessageOnClickShortformPreview(
                    currentShortsOnClick
                )
            )
        }
    }
}
