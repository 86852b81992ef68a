/*
 * Handles a click that opens the full player from a preview. It makes a session id, picks the clip
 * at the preview's current media index and can set a transition animation. Unless a custom action
 * is used, it loads the SDK config in the activity's lifecycle scope and starts multi-shorts
 * playback. It then reports PREVIEW_CLICK_SHOW, either as a handler event and trace or as a bridge
 * message. Playback and the native report run in separate launched coroutines.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.network.IxmeRioEvent
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.request.IxmeRioShortformEventTraceRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import kotlinx.coroutines.launch

internal class ShowPopupClickAction(
    private val shortsList: List<IxmeRioShortformData>,
    private val preview: IxmeRioShortformPreview,
    private val canTransition: Boolean,
    private val activity: Activity,
    private val useCustomAction: Boolean,
    private val isNativeEventTrace: Boolean,
    private val handler: IxmeRioShortformHandler?,
    private val referrer: String?,
    private val relatedData: IxmeRioShortformRelatedData?,
    private val parentSrn: String?
) : () -> Unit {
    override fun invoke() {
        // One session id per click goes to both the playback call and the PREVIEW_CLICK_SHOW
        // trace.
        val ixmerioSessionId = IxmeRioCommon.makeIxmerioSeesionId()
        // getOrNull returns null when the index is out of range: with a list of 3, index 3 gives
        // null, and later calls then get a null shortsId and srn.
        val shorts = shortsList.getOrNull(preview.currentMediaItemIndex)
        // The animation is set synchronously, before any playback coroutine is launched.
        if (canTransition) {
            IxmeRioShortform.setPreviewTransitionAnimation(activity, preview)
        }

        if (!useCustomAction) {
            // Playback needs a lifecycle scope, so an activity that is not a LifecycleOwner gets
            // no playback from this click.
            if (activity is LifecycleOwner) {
                activity.lifecycleScope.launch {
                    // Only loading the config reports errors to the handler; playback errors propagate
                    val sdk = try {
                        // A config with no sdk section ends the coroutine quietly, with no
                        // playback and no error reported.
                        IxmeRioNetwork.getSafeShortsConfig().sdk ?: return@launch
                    } catch (e: Exception) {
                        // The error reaches the handler only if the handler and the context exist
                        // and the exception is a IxmeRioCommonError; otherwise it is dropped.
                        handler?.let { h ->
                            h.onError(preview.context ?: return@launch, e as? IxmeRioCommonError ?: return@launch)
                        }
                        return@launch
                    }
                    // When this flag is set, relatedData is left out of the play call. Only the
                    // collection, handler, index and session id are passed.
                    if (sdk.previewDetailCollectionListAll) {
                        IxmeRioShortform.play(
                            activity,
                            IxmeRioShortformCollectionData(shortsId = shorts?.shortsId, referrer = referrer),
                            handler = handler,
                            isPlayMultiShorts = true,
                            index = preview.currentPosition,
                            sessionId = ixmerioSessionId
                        )
                    } else {
                        // Otherwise relatedData is passed positionally, ahead of the handler.
                        IxmeRioShortform.play(
                            activity,
                            IxmeRioShortformCollectionData(shortsId = shorts?.shortsId, referrer = referrer),
                            relatedData,
                            handler,
                            isPlayMultiShorts = true,
                            index = preview.currentPosition,
                            sessionId = ixmerioSessionId
                        )

                    }
                }
            }
        }

        // Native reporting and the bridge message never both run. The bridge path runs directly on
        // the calling thread.
        if (isNativeEventTrace) {
            if (activity is LifecycleOwner) {
                activity.lifecycleScope.launch {
                    // This coroutine does not wait for the config load or for playback in the
                    // other coroutine.
                    handler?.onEvent(
                        context = activity,
                        messenger = null,
                        command = "PREVIEW_CLICK_SHOW",
                        payload = IxmeRioShortformMessageShortsInNative(shorts).toMap()
                    )
                    // This trace carries the click's session id, which the close and hidden traces
                    // do not.
                    IxmeRioEvent.sendShortformEventTrace(
                        IxmeRioShortformEventTraceRequest(
                            srn = parentSrn ?: shorts?.srn,
                            eventName = "PREVIEW_CLICK_SHOW",
                            eventType = "UI",
                            eventCategory = "PREVIEW",
                            referrer = referrer,
                            ixmerioSessionId = ixmerioSessionId
                        )
                    )
                }
            }
        } else {
            // The message is sent even when the clip is null.
            IxmeRioShortformBridgeInterface.sendMessage(IxmeRioShortformCustomerSendingMessage.ON_CLICK_SHORTFORM_PREVIEW, IxmeRioShortformMessageOnClickShortformPreview(shorts))
        }
    }
}
