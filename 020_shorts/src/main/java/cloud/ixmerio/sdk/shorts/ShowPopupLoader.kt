/*
 * Builds and shows a shorts preview popup. It first asks the service for shorts related to the
 * access key, then reads the shorts config, and lays values set in data over the config defaults.
 * It hands the result to IxmeRioShortformPreview.showPopup. invoke suspends, so it must run inside
 * a coroutine.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import android.view.View
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.IxmeRioShortformServiceImpl

private class ShowPopupLoader(
    private val data: IxmeRioShortformPreviewData?,
    private val activity: Activity,
    private val accessKey: String,
    private val isAutoClosed: Boolean,
    private val canTransition: Boolean,
    private val canVibrated: Boolean,
    private val listener: View.OnClickListener
) {
    suspend operator fun invoke() {
        // A failed related request still shows the preview, just without shorts.
        val response = try {
            IxmeRioShortformServiceImpl().related(accessKey, data?.toRequest())
        } catch (e: Throwable) {
            null
        }

        // Without config the popup is never shown. Only IxmeRioCommonError failures reach the
        // handler, and a null sdk returns silently.
        val sdk = try {
            IxmeRioNetwork.getSafeShortsConfig().sdk
        } catch(e:Exception){
            handleError(e)
            return
        } ?: return


        val previewData = IxmeRioShortformPreviewInternalData(
            activity = activity,
            accessKey = accessKey,
            shortsList = response?.shortsList?.let { list -> data?.maxCount?.let { list.take(it) } ?: list }
        ).also {
            // Config sizes go through toDp and are truncated to Int. Width and height both fall
            // back to previewMaxSize, so the popup is square unless data sets them.
            it.width = data?.width ?: sdk.previewMaxSize.toDp(activity).toInt()
            it.height = data?.height ?: sdk.previewMaxSize.toDp(activity).toInt()
            it.marginTop = data?.marginTop ?: sdk.previewMarginTop.toDp(activity).toInt()
            it.marginBottom = data?.marginBottom ?: sdk.previewMarginBottom.toDp(activity).toInt()
            it.marginLeft = data?.marginLeft ?: sdk.previewMarginLeft.toDp(activity).toInt()
            it.marginRight = data?.marginRight ?: sdk.previewMarginRight.toDp(activity).toInt()
            // Radius keeps the toDp result without truncating it to Int.
            it.radius = data?.radius ?: sdk.previewRadius.toDp(activity)
            // The constructor flags are only fallbacks: a non-null value in data always wins.
            it.isAutoClosed = data?.isAutoClosed ?: isAutoClosed
            it.canTransition = data?.canTransition ?: canTransition
            it.canVibrated = data?.canVibrated ?: canVibrated
            it.useCloseButton = data?.useCloseButton ?: sdk.previewUseCloseButton
            it.enabledSwipeOut = data?.enabledSwipeOut ?: sdk.enabledSwipeOut
            it.position = data?.position ?: sdk.previewPosition.getConfig()
            it.isMuted = data?.isMuted ?: sdk.previewIsMuted
            // These two default to false and do not come from the config.
            it.isEnabledVolumeKey = data?.isEnabledVolumeKey ?: false
            it.useCustomAction = data?.useCustomAction ?: false
            it.relatedData = data?.toRelated()
            it.isNativeEventTrace = true
            // The srn of the related response becomes the parent srn and is null when the request
            // failed.
            it.parentSrn = response?.srn
            // Referrer and handler are set only when data is the related subtype; any other data
            // leaves both null.
            it.referrer = (data as? IxmeRioShortformRelatedData)?.referrer
            it.handler = (data as? IxmeRioShortformRelatedData)?.handler
            it.onClickListener = listener

        }

        IxmeRioShortformPreview.showPopup(previewData)
    }

    /**
     * The activity, not the popup, is the context passed to the handler.
     */
    private fun handleError(e : Exception){

        (data as? IxmeRioShortformRelatedData)?.handler?.onError(activity,e as? IxmeRioCommonError ?: return)
    }

}
