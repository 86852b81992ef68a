/*
 * Runs the same close sequence as ReleaseTaskClose: player_close event, close listener call, a
 * replaced delayed-hide job, and a PREVIEW_DISMISS trace when the campaign has an id. The steps
 * and their order match, so a change to one class should be checked against the other.
 */
package cloud.ixmerio.sdk

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.network.IxmeRioEvent
import kotlinx.coroutines.launch

internal class ReleaseTaskInnerClose(
    private val context: Context,
    private val ixmeRioPreview: IxmeRioPreview,
) : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        IxmeRio.sendEvent(
            context,
            name = "player_close",
            feature = IxmeRioLog.Feature.ACTION,
            parameter = mapOf(
                "type" to "preview"
            ),
            campaignKey = ixmeRioPreview.campaignKey,
        )
        ixmeRioPreview.onCloseListener?.onClosed(ixmeRioPreview)
        // The old hide job is cancelled before a new one is assigned, so only the latest close
        // hides the player.
        ixmeRioPreview.playerHideJob?.cancel()
        ixmeRioPreview.playerHideJob =
            (context as? LifecycleOwner)?.lifecycleScope?.launch {
                ixmeRioPreview.hidePlayerAfterDelay()
            }

        if (ixmeRioPreview.campaignConfig.campaignId != null) {
            ixmeRioPreview.sendEventTrace(
                eventName = "PREVIEW_DISMISS",
                eventCategory = IxmeRioEvent.EventCategory.PREVIEW,
                eventType = IxmeRioEvent.EventType.SYSTEM,
                ixmerioSessionId = ixmeRioPreview.ixmerioSessionId
            )
        }
    }
}
