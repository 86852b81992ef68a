/*
 * Hooks a IxmeRioPreview into a popup window once that window is passed in. It copies display
 * options from IxmeRioPreviewData onto the preview, starts playback with the shared access key,
 * and forwards campaign, brand, initialize and first-frame events to the callbacks held in the
 * data. Sizing and placement wait for the dimension-ratio event, which writes the shared size and
 * position fields on IxmeRioBasePreview and then updates the popup from them. IxmeRio.status
 * becomes PIP at start and InAppPIP once the popup is shown.
 */
package cloud.ixmerio.sdk

import android.app.Activity
import android.view.View
import android.widget.PopupWindow
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioBasePreview
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.extension.getNotchHeight
import cloud.ixmerio.sdk.common.extension.getStatusBarHeight
import cloud.ixmerio.sdk.common.extension.getUsableViewHeight
import cloud.ixmerio.sdk.common.extension.getUsableViewWidth
import cloud.ixmerio.sdk.common.extension.safeUpdate
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerCampaignStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Used as a function taking the popup window; when preview is null, invoke does nothing.
 */
internal class IxmeRioPreviewInAppPopupCallback (
    private val preview: IxmeRioPreview?,
    private val data: IxmeRioPreviewData,
    private val activity: Activity,
): Function1<PopupWindow?, Unit>  {

    override fun invoke(popupWindow: PopupWindow?) {
        preview?.onPreviewAttachedToWindow()
        preview?.let { preview ->
            preview.showInAppPipTransitionOverlayIfNeeded()
            (preview.context as? LifecycleOwner)?.lifecycleScope?.launch { preview.inAppPipCoroutine() }
            preview.useCloseButton(data.useCloseButton)
            preview.setCloseButtonConfig(data.closeButtonConfig)
            preview.setRadius(data.radius)
            preview.isMuted = data.isMuted
            preview.isEnabledVolumeKey = data.isEnabledVolumeKey
            preview.resolutionType = data.resolutionType
            preview.isPostCampaignImageVisible = data.isPostCampaignImageVisible
            data.backgroundColor?.let { preview.transitionImageView.setBackgroundColor(it) }

            // Without a shared access key the options above are applied, but playback never
            // starts, no listeners are set and IxmeRio.status is left untouched.
            val accessKey = IxmeRioCommon.getAccessKey() ?: return
            preview.start(accessKey, data.campaignKey, data.referrer)
            IxmeRio.status = IxmeRio.Status.PIP
            if (preview.context is LifecycleOwner) {
                preview.setLifecycleObserver(preview.context as LifecycleOwner)
            }
            preview.setOnCampaignListener { campaign ->
                preview.setLiveBadgeVisibility(campaign.campaignStatus ?: IxmeRioPlayerCampaignStatus.READY)
                data.onCampaignListener?.invoke(campaign)
            }
            preview.setOnBrandListener { brand ->
                data.onBrandListener?.invoke(brand)
            }
            preview.setOnInitializeListener {
                data.onInitializeListener?.onInit(it)
            }
            preview.setOnRenderedFirstFrameListener {
                data.onRenderedFirstFrameListener?.onRendered()
                // Removes the transition overlay shown at the start of invoke once real video is
                // on screen.
                preview.hideInAppPipTransitionOverlay()
            }

            // Closing goes through IxmeRioPreview.close, passing this preview.
            preview.setOnCloseListener { with(IxmeRioPreview) { preview.close() } }
            preview.setOnDimensionRatioListener(object : IxmeRioPreview.OnDimensionRatioListener {
                override fun onRatio(ratio: String) {
                    // Ratio events that arrive while the activity is finishing are ignored, as are
                    // all events when the activity is not a LifecycleOwner.
                    if (activity.isFinishing) return
                    ((activity as? LifecycleOwner)?.lifecycleScope?.launch {
                        try {
                            // Resize the popup to the "width:height" ratio, then place and show it
                            val values = ratio.split(":").mapNotNull { it.toIntOrNull() }
                            // Anything other than exactly two integer parts, such as "16:9:1" or
                            // "wide", leaves size, position and visibility unchanged.
                            if (values.size != 2) return@launch
                            // Only one dimension is recomputed; the other keeps its earlier value.
                            // Landscape "16:9" with preview.width 320 gives fixedHeight 9*320/16+1
                            // = 181; portrait "9:16" with preview.height 320 gives fixedWidth
                            // 9*320/16+1 = 181. Equal parts take the width branch.
                            if (values[0] > values[1]) {
                                IxmeRioBasePreview.fixedHeight = values[1] * preview.width / values[0] + 1
                            } else {
                                IxmeRioBasePreview.fixedWidth = values[0] * preview.height / values[1] + 1
                            }

                            val savedPosition = IxmeRioGlobalPreviewManager.getSavedPosition()
                            // A valid saved position wins over the configured corner; if it cannot
                            // be converted to a pair, the whole update, including showing the
                            // popup, is abandoned.
                            if (savedPosition != null && savedPosition.isValid()) {
                                val (savedX, savedY) = savedPosition.toFloatPair() ?: return@launch
                                IxmeRioBasePreview.positionX = savedX.toInt()
                                IxmeRioBasePreview.positionY = savedY.toInt()
                            } else if (!IxmeRioBasePreview.isUsingCustomInitialPosition()) {
                                when (data.position) {
                                    IxmeRioPreviewPositionConfig.TOP_LEFT -> {
                                        IxmeRioBasePreview.positionX = data.marginLeft
                                        IxmeRioBasePreview.positionY = activity.getStatusBarHeight() + data.marginTop
                                    }

                                    IxmeRioPreviewPositionConfig.TOP_RIGHT -> {
                                        // Right corners subtract the current fixedWidth: usable
                                        // width 1080, fixedWidth 181 and marginRight 20 give x =
                                        // 879.
                                        IxmeRioBasePreview.positionX = (activity.getUsableViewWidth() - IxmeRioBasePreview.fixedWidth) - data.marginRight
                                        IxmeRioBasePreview.positionY = activity.getStatusBarHeight() + data.marginTop
                                    }

                                    IxmeRioPreviewPositionConfig.BOTTOM_LEFT -> {
                                        IxmeRioBasePreview.positionX = data.marginLeft
                                        // Bottom corners measure from usable height plus notch
                                        // height, minus popup height and bottom margin.
                                        IxmeRioBasePreview.positionY = activity.getUsableViewHeight() + activity.getNotchHeight() - IxmeRioBasePreview.fixedHeight - data.marginBottom
                                    }

                                    IxmeRioPreviewPositionConfig.BOTTOM_RIGHT -> {
                                        IxmeRioBasePreview.positionX = (activity.getUsableViewWidth() - IxmeRioBasePreview.fixedWidth) - data.marginRight
                                        IxmeRioBasePreview.positionY = (activity.getUsableViewHeight() + activity.getNotchHeight()) - IxmeRioBasePreview.fixedHeight - data.marginBottom
                                    }
                                }
                            }
                            // With a null popup nothing is moved, but the preview is still made
                            // visible and the status still changes.
                            popupWindow?.safeUpdate(
                                IxmeRioBasePreview.positionX,
                                IxmeRioBasePreview.positionY,
                                IxmeRioBasePreview.fixedWidth,
                                IxmeRioBasePreview.fixedHeight
                            )

                            // Reached only when parsing, sizing and placement finished; any
                            // exception is swallowed by the catch, leaving visibility and
                            // IxmeRio.status as they were.
                            preview.visibility = View.VISIBLE
                            IxmeRio.status = IxmeRio.Status.InAppPIP
                        } catch (exception: Exception) {
                        }
                    })
                }
            })

        }
    }
}

/**
 * Shows the preview after three seconds if it is still hidden, in case no ratio arrives to place
 * and reveal it.
 */
private suspend fun IxmeRioPreview.inAppPipCoroutine() {
    delay(3000)
    if (visibility == View.INVISIBLE) {
        visibility = View.VISIBLE
    }
}
