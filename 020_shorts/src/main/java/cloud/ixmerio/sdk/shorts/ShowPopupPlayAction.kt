/*
 * Opens the full shorts player after a popup preview is tapped, starting at the item the preview
 * is showing. It reads the shorts config first, and its previewDetailCollectionListAll flag
 * chooses between two play calls. The two calls are the same except that only one passes
 * relatedData as source.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

private class ShowPopupPlayAction(
    private val handler: IxmeRioShortformHandler?,
    private val preview : IxmeRioShortformPreview,
    private val activity: Activity,
    private val shorts : IxmeRioShortformData?,
    private val referrer: String?,
    private val ixmerioSessionId: String?,
    private val relatedData: IxmeRioShortformRelatedData?
) {
    suspend operator fun invoke() {


        // If the config cannot be read, nothing plays, and the error is reported only when it is a
        // IxmeRioCommonError.
        val sdk = try {
            IxmeRioNetwork.getSafeShortsConfig().sdk
        } catch(e:Exception){
            handleError(e)
            return
        } ?: return


        // When the flag is set, no source is passed. Otherwise relatedData goes in as source, so
        // the flag decides whether the related context reaches the player.
        if (sdk.previewDetailCollectionListAll) {
            IxmeRioShortform.play(
                context = activity,
                data = IxmeRioShortformCollectionData(
                    shortsId = shorts?.shortsId,
                    referrer = referrer
                ).also {
                    it.handler = handler
                },
                useLinkEvent = true,
                index =  preview.currentPosition,
                ixmerioSessionId = ixmerioSessionId
            )
        } else {
            IxmeRioShortform.play(
                context = activity,
                data = IxmeRioShortformCollectionData(
                    shortsId = shorts?.shortsId,
                    referrer = referrer
                ).also {
                    it.handler = handler
                },
                source = relatedData,
                useLinkEvent = true,
                index =  preview.currentPosition,
                ixmerioSessionId = ixmerioSessionId
            )
        }

    }

    private fun handleError(e : Exception){
        // Errors are reported with the preview's context rather than the activity. If the preview
        // has no context, or the error is another type, nothing is reported.
        handler?.onError(preview.context ?: return, e  as? IxmeRioCommonError ?: return)
    }



}
