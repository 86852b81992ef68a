/*
 * Closes a preview: logs a player_close action, notifies the close listener, hides the player view
 * one second later, and sends a dismiss trace only when the campaign has an id.
 */
package cloud.ixmerio.sdk

import android.content.Context
import android.view.View

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import cloud.ixmerio.sdk.network.IxmeRioEvent

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PreviewReleaseAction(
    private val context: Context,
    private val preview: IxmeRioPlayerPreview,
) : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        IxmeRioBasePlayer.sendEvent(context, "player_close", IxmeRioLog.Feature.ACTION, preview.campaignKey, mapOf("type" to "preview"))
        preview.onCloseListener?.onClosed(preview)
        preview.playerHideJob?.cancel()
        // Cancelling the old hide job restarts the one-second delay on repeated closes; without a
        // LifecycleOwner context the view is never hidden.
        preview.playerHideJob = (context as? LifecycleOwner)?.lifecycleScope?.launch {
            delay(1000)
            preview.playerView.visibility = View.GONE
        }
        if (preview.campaignConfig.campaignId != null) {
            preview.sendEventTrace("PREVIEW_DISMISS", IxmeRioEvent.EventCategory.PREVIEW, IxmeRioEvent.EventType.SYSTEM, preview.ixmerioSessionId)
        }
    }
}
