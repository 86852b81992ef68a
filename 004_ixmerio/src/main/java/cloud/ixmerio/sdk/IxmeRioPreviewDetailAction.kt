/*
 * Handles a click on a preview's detail action: it may run a transition animation, logs a
 * PREVIEW_CLICK_DETAIL trace, and opens the full player for the same campaign and referrer under
 * the preview's session id. Nothing happens when no preview is held.
 */
package cloud.ixmerio.sdk

import android.app.Activity

import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.network.IxmeRioEvent

internal class IxmeRioPreviewDetailAction(
    private val preview: IxmeRioPreview?,
    private val data: IxmeRioPreviewData,
    private val activity: Activity
) : () -> Unit {
    override fun invoke() {
        preview?.let { preview ->
            if(data.useCustomAction) return@let
            if (data.canTransition) {
                if (!activity.isTablet() || !IxmeRio.isKeepAspectOnTabletPortrait()) {
                    IxmeRio.setPreviewTransitionAnimation(activity, preview)
                }
            }

            preview.sendEventTrace(
                "PREVIEW_CLICK_DETAIL",
                IxmeRioEvent.EventCategory.DETAIL_PLAYER,
                IxmeRioEvent.EventType.USER,
                preview.ixmerioSessionId
            )
            IxmeRio.play(activity, IxmeRioPlayerData(data.campaignKey).apply {
                referrer = data.referrer
            }, preview.ixmerioSessionId)
        }
    }
}
