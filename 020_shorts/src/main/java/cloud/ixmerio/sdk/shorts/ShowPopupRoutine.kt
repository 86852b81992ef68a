/*
 * Builds the internal popup data from the caller's optional settings with server config as
 * fallback, then asks the preview to show the popup. Each size, margin and flag takes the caller's
 * value from data when present. Otherwise it takes the config value, converted with toPx where it
 * is a dimension, or a function parameter or false.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import android.view.View
import kotlin.coroutines.cancellation.CancellationException

import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.toPx
import cloud.ixmerio.sdk.network.response.IxmeRioShortsResultSource

/**
 * Fetches the shorts and the SDK config, then shows the popup. Any exception other than
 * cancellation is reported to the caller's handler and never rethrown.
 */
internal suspend fun showPopupRoutine(
    accessKey: String,
    data: IxmeRioShortformPreviewData?,
    activity: Activity,
    isAutoClosed: Boolean,
    canTransition: Boolean,
    canVibrated: Boolean,
    onClickListener: View.OnClickListener
){
    try {
        // The config fetch starts only after the shorts fetch returns, and a failure in either
        // skips the popup and goes to the handler below.
        val fetchedData = IxmeRioShortformPreview.fetchShortsData(accessKey, data)
        val config = IxmeRioShortformPreview.fetchSdkConfig()

        // With maxCount set, the list is cut to its first maxCount items, e.g. 10 shorts with
        // maxCount 3 leaves 3; a null list stays null.
        val shortsList = fetchedData.getShortsList()?.let { list ->
            data?.maxCount?.let { count ->
                list.take(count)
            } ?: list
        }

        val internalData = IxmeRioShortformPreviewInternalData(activity, accessKey, shortsList).apply {
            // Width and height both fall back to previewMaxSize, giving a square box when the
            // caller sets neither.
            width = data?.width ?: config.previewMaxSize.toPx(activity).toInt()
            height = data?.height ?: config.previewMaxSize.toPx(activity).toInt()
            marginTop = data?.marginTop ?: config.previewMarginTop.toPx(activity).toInt()
            marginBottom = data?.marginBottom ?: config.previewMarginBottom.toPx(activity).toInt()
            marginLeft = data?.marginLeft ?: config.previewMarginLeft.toPx(activity).toInt()
            marginRight = data?.marginRight ?: config.previewMarginRight.toPx(activity).toInt()
            radius = data?.radius ?: config.previewRadius.toPx(activity)
            // A value in data overrides the matching function parameter for these three flags.
            this.isAutoClosed = data?.isAutoClosed ?: isAutoClosed
            this.canTransition = data?.canTransition ?: canTransition
            this.canVibrated = data?.canVibrated ?: canVibrated
            this.useCloseButton = data?.useCloseButton ?: config.previewUseCloseButton
            this.enabledSwipeOut = data?.enabledSwipeOut ?: config.enabledSwipeOut
            this.position = data?.position ?: config.previewPosition.getConfig()
            this.isMuted = data?.isMuted ?: config.previewIsMuted
            // Volume-key handling and custom actions have no config fallback and stay off unless
            // data turns them on.
            this.isEnabledVolumeKey = data?.isEnabledVolumeKey ?: false
            useCustomAction = data?.useCustomAction ?: false
            // Related data only applies when the fetched result is a related-shorts result
            relatedData = data?.toRelated().takeIf { fetchedData is IxmeRioShortsResultSource.Related }
            isNativeEventTrace = true
            parentSrn = fetchedData.response.srn
            referrer = data?.referrer
            this.handler = data?.handler
            this.onClickListener = onClickListener
        }

        IxmeRioShortformPreview.showPopup(internalData)
    }catch (e: CancellationException){
        throw e
    }catch (e: Exception){
        // Errors that are not IxmeRioCommonError are wrapped as UNEXPECTED_ERROR, so the handler
        // always gets the SDK error type.
        val error = e as? IxmeRioCommonError ?: IxmeRioCommonError(IxmeRioCommonErrorData.UNEXPECTED_ERROR)
        // Without data or a handler, the error only reaches the debug log.
        data?.handler?.onError(activity, error)
        debugIxmeRioLog("showPopup error : ${error.message}")

    }
}
