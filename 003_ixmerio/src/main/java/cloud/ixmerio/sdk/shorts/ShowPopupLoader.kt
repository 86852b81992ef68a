/*
 * Fetches shorts related to the given product fields and then shows the preview popup. The
 * function builds IxmeRioShortformPreviewData from the fetched list, the remote SDK config and the
 * caller's flags, and passes it to showPopup on the supplied companion. The popup still opens when
 * the related request fails, in which case it has no shorts list or parent srn.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import android.view.View

import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.IxmeRioShortformServiceImpl

internal suspend fun showPopupLoader(
    ixmeRioShortformPreview: IxmeRioShortformPreview.Companion,
    activity: Activity,
    accessKey: String,
    shortformRelatedData: IxmeRioShortformRelatedData?,
    isAutoClosed : Boolean,
    canTransition : Boolean,
    canVibrated : Boolean,
    onClickListener: View.OnClickListener?) {
    // A failed related request still shows the popup, just without a shorts list.
    val shortformResponse = runCatching {
        // Every filter field comes from the same optional related data, so a null argument sends
        // all filters as null and shuffle as false.
        IxmeRioShortformServiceImpl().related(
            accessKey = accessKey,
            productId = shortformRelatedData?.productId,
            customerProductId = shortformRelatedData?.customerProductId,
            name = shortformRelatedData?.name,
            sku = shortformRelatedData?.sku,
            url = shortformRelatedData?.url,
            tags = shortformRelatedData?.tags,
            tagSearchOperator = shortformRelatedData?.tagSearchOperator,
            brands = shortformRelatedData?.brands,
            shuffle = shortformRelatedData?.shuffle ?: false
        )
    }.getOrNull()
    // This check runs after the network request, so a config without an sdk section still costs
    // one related call but shows nothing.
    val config = IxmeRioNetwork.getSafeShortsConfig().sdk ?: return
    val previewData = IxmeRioShortformPreviewData(activity, accessKey, shortformResponse?.shortsList)
    // Width and height both come from the single previewMaxSize value, converted with toDp and
    // truncated to Int.
    previewData.setWidth(config.previewMaxSize.toDp(activity).toInt())
    previewData.setHeight(config.previewMaxSize.toDp(activity).toInt())
    previewData.setMarginTop(config.previewMarginTop.toDp(activity).toInt())
    previewData.setMarginBottom(config.previewMarginBottom.toDp(activity).toInt())
    previewData.setMarginLeft(config.previewMarginLeft.toDp(activity).toInt())
    previewData.setMarginRight(config.previewMarginRight.toDp(activity).toInt())
    previewData.setIsAutoClosed(isAutoClosed)
    previewData.setCanTransition(canTransition)
    previewData.setCanVibrated(canVibrated)
    previewData.setUseCloseButton(config.previewUseCloseButton)
    previewData.setEnabledSwipeOut(config.enabledSwipeOut)
    previewData.setPosition(config.previewPosition.config)
    previewData.setRelatedData(shortformRelatedData)
    previewData.setIsNativeEventTrace(true)
    // The parent srn and the list come from the same response, so both are null together when the
    // request failed.
    previewData.setParentSrn(shortformResponse?.srn)
    previewData.setReferrer(shortformRelatedData?.referrer)
    previewData.setOnClickListener(onClickListener)
    ixmeRioShortformPreview.showPopup(previewData)
}
