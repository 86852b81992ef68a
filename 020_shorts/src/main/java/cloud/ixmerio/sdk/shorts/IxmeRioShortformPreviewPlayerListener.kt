/*
 * Reacts to player events for a shortform preview. The first rendered frame sets the top dim, a
 * finished video restarts from the beginning after 300 ms, and a player error prepares every
 * preview URL again and resumes playback. Each media item transition reports a preview-shown
 * event. Depending on isNativeEventTrace, that report goes either to the native handler together
 * with a server trace, or to the bridge interface.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.view.View

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.IxmeRioEvent
import cloud.ixmerio.sdk.network.request.IxmeRioShortformEventTraceRequest

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IxmeRioShortformPreviewPlayerListener(
    private val preview: IxmeRioShortformPreview,
    private val context: Context
) : IxmeRioExoPlayer.Listener() {
    override fun onRenderedFirstFrame() {
        // Unlike the close button layout listener, this does not check whether the player is
        // playing.
        if (preview.canUseCloseButton) {
            preview.backgroundTopDim.visibility = View.VISIBLE
        } else {
            preview.backgroundTopDim.visibility = View.GONE
        }
    }

    override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
        when (state) {
            IxmeRioExoPlayer.State.STATE_ENDED -> {
                // Loop the preview from the start after a short pause
                (context as? LifecycleOwner)?.lifecycleScope?.launch {
                    delay(300)
                    preview.playerView.seekTo(0, 0)
                    preview.playerView.playVideo()
                }
            }

            else -> {

            }
        }
    }

    override fun onPlayerError(error: IxmeRioExoPlayer.PlayerException) {
        debugIxmeRioLog("retry : previewStreamUrl=${preview.previewStreamUrls}")
        // Each entry of previewStreamUrls is a pair, and only its second element is passed to the
        // player.
        preview.playerView.prepareVideos(preview.previewStreamUrls.map { it.second })
        preview.playerView.playVideo()
    }

    override fun onMediaItemTransition(uri: android.net.Uri?) {
        // No matching item gives null shorts; both events are still sent with it.
        val shorts = preview.currentShortform()
        if (preview.isNativeEventTrace) {
            // In native mode, a context that is not a LifecycleOwner sends neither the handler
            // event nor the trace.
            if (context is LifecycleOwner) {
                context.lifecycleScope.launch {
                    preview.handler?.onEvent(
                        context,
                        null,
                        "PREVIEW_SHOWN",
                        IxmeRioShortformMessageShortsInNative(shorts).toMap()
                    )
                    // parentSrn takes priority over the shortform's own srn. When both are null,
                    // the trace request carries a null srn.
                    val srn = preview.parentSrn ?: shorts?.srn
                    IxmeRioEvent.sendShortformEventTrace(
                        IxmeRioShortformEventTraceRequest(
                            srn = srn,
                            eventName = "PREVIEW_SHOWN",
                            eventType = "VIEW",
                            eventCategory = "PREVIEW",
                            referrer = preview.referrer
                        )
                    )
                }
            }
        } else {
            IxmeRioShortformBridgeInterface.sendMessage(
                IxmeRioShortformCustomerSendingMessage.ON_SHORTFORM_PREVIEW_SHOWN,
                IxmeRioShortformMessageOnShortformPreviewShown(shorts)
            )
        }
    }
}
