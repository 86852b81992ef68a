/*
 * Click callback that hands a preview over to the full player. It claims a shared transition flag,
 * sends a click event, and then either stops for a custom action or launches playback with the
 * campaign key and referrer. It clears the flag when it stops without launching or when the launch
 * throws.
 */
package cloud.ixmerio.sdk

import android.app.Activity
import cloud.ixmerio.sdk.common.IxmeRioBasePreview
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.network.IxmeRioEvent

internal class OpenFullscreenAction(
    private val preview: IxmeRioPreview?,
    private val data: IxmeRioPreviewData,
    private val activity: Activity
) : () -> Unit {
    override fun invoke() {
        val previewInst = preview ?: return

        // If the flag cannot be claimed, the click ends here, before any event is sent.
        if (!IxmeRioBasePreview.trySetTransitioningToFullscreen()) {
            return
        }

        previewInst.sendEventTrace(
            "PREVIEW_CLICK_DETAIL",
            IxmeRioEvent.EventCategory.DETAIL_PLAYER,
            IxmeRioEvent.EventType.USER,
            previewInst.ixmerioSessionId
        )

        // With a custom action, the event is still sent, but no player is launched here, so the
        // flag is released.
        if (data.useCustomAction) {
            IxmeRioBasePreview.transitioningToFullscreen = false
            return
        }

        // The transition animation is skipped on tablets and when the data disallows it.
        if (data.canTransition && !activity.isTablet()) {
            IxmeRio.setPreviewTransitionAnimation(activity, previewInst)
        }
        try {
            val playerData = IxmeRioPlayerData(data.campaignKey).apply {
                keepWindowStateOnPlayExecuted = false
                referrer = data.referrer
            }
            IxmeRio.play(activity, playerData, previewInst.ixmerioSessionId)
        } catch (_: Exception) {
            // A failed launch releases the flag so that later clicks are not blocked by it.
            IxmeRioBasePreview.transitioningToFullscreen = false
        }
    }
}
