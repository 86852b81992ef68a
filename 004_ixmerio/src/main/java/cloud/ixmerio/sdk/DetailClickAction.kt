/*
 * Handles a click on the preview: it sends a click trace and, unless the data asks for a custom
 * action, opens the full player for the campaign. A shared static flag marks the fullscreen
 * transition, and both the custom-action exit and a failed play clear it again.
 */
package cloud.ixmerio.sdk

import android.app.Activity
import cloud.ixmerio.sdk.common.IxmeRioBasePreview
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.network.IxmeRioEvent

/**
 * 프리뷰를 전체화면으로 전환하는 액션
 */
internal class DetailClickAction(
    private val preview: IxmeRioPreview?,
    private val data: IxmeRioPreviewData,
    private val activity: Activity
) {
    operator fun invoke() {
        val preview = preview ?: return
        // Returns at once when the flag cannot be taken, so no trace is sent and no player is
        // started.
        if (!IxmeRioBasePreview.trySetTransitioningToFullscreen()) return
        preview.sendEventTrace(
            eventName = "PREVIEW_CLICK_DETAIL",
            eventCategory = IxmeRioEvent.EventCategory.DETAIL_PLAYER,
            eventType = IxmeRioEvent.EventType.USER,
            ixmerioSessionId = preview.ixmerioSessionId
        )
        // No player is started on this path, so the flag is released here.
        if (data.useCustomAction) {
            IxmeRioBasePreview.transitioningToFullscreen = false
            return
        }
        if (data.canTransition && !activity.isTablet()) {
            IxmeRio.setPreviewTransitionAnimation(activity, preview)
        }

        try {
            val playerData = IxmeRioPlayerData(data.campaignKey).apply {
                keepWindowStateOnPlayExecuted = false
                referrer = data.referrer
            }
            IxmeRio.play(activity, playerData, preview.ixmerioSessionId)
        } catch (e: Exception) {
            IxmeRioBasePreview.transitioningToFullscreen = false
        }
    }
}
