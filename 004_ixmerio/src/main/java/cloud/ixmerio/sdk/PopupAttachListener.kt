/*
 * Callback run when the preview popup attaches to a window. It applies the data's display settings
 * to the preview, starts it with the stored access key, and forwards the preview's events to the
 * callbacks held in the data. Position and size live in shared static fields of
 * IxmeRioBasePreview. The ratio listener fills those fields from the global options or the data,
 * from a saved position for the same campaign, or from a corner plus margins. It then pushes them
 * to the popup window and shows the preview. Nothing is started if no access key is available.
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

internal class PopupAttachListener(
    private val preview: IxmeRioPreview?,
    private val data: IxmeRioPreviewData,
    private val activity: Activity
) : (PopupWindow?) -> Unit {
    /**
     * popupWindow may be null; it is used only to apply the computed position and size inside the
     * ratio listener.
     */
    override fun invoke(popupWindow: PopupWindow?) {
        preview?.onPreviewAttachedToWindow()

        preview?.let {
            val lifecycleAttachedPreview = it
            // Reveal the preview if it is still hidden after three seconds.
            (lifecycleAttachedPreview.context as? LifecycleOwner)?.lifecycleScope?.launch {
                // The job is bound to the preview context's lifecycle, so it is dropped if that
                // owner is destroyed first. It never runs when the context is not a
                // LifecycleOwner.
                delay(3_000)
                if (lifecycleAttachedPreview.visibility == View.INVISIBLE) {
                    lifecycleAttachedPreview.visibility = View.VISIBLE
                }
            }

            it.useCloseButton(data.useCloseButton)
            it.setCloseButtonConfig(data.closeButtonConfig)
            it.setRadius(data.radius)
            it.isMuted = data.isMuted
            it.isEnabledVolumeKey = data.isEnabledVolumeKey
            it.resolutionType = data.resolutionType

            it.isPostCampaignImageVisible = data.isPostCampaignImageVisible
            // The background is set only when a color is given; the stored value is converted to
            // an Int color.
            data.backgroundColor?.let { color ->
                it.transitionImageView.setBackgroundColor(color.toInt())
            }

            // Without an access key, the preview keeps its settings but is never started. The
            // status change and the listeners below are then skipped.
            val accessKey = IxmeRioCommon.getAccessKey() ?: return
            it.start(accessKey, data.campaignKey, data.referrer)
            IxmeRio.status = IxmeRio.Status.InAppPIP

            (it.context as? LifecycleOwner)?.let { owner ->
                it.setLifecycleObserver(owner)
            }

            // A campaign with a null status shows the badge as READY before being forwarded to the
            // data's listener.
            it.setOnCampaignListener { campaign ->
                it.setLiveBadgeVisibility(campaign.campaignStatus ?: IxmeRioPlayerCampaignStatus.READY)

                data.onCampaignListener?.invoke(campaign)
            }
            it.setOnBrandListener { brand ->
                data.onBrandListener?.invoke(brand)
            }

            it.setOnInitializeListener { init ->
                data.onInitializeListener?.onInit(init)
            }

            it.setOnRenderedFirstFrameListener {
                data.onRenderedFirstFrameListener?.onRendered()
            }
            // Closing notifies the data listener with the preview, hides the shared popup, and
            // then destroys the preview, in that order.
            it.setOnCloseListener { _ ->
                data.onCloseListener?.onClosed(it)
                IxmeRioBasePreview.innerHidePopup()

                it.destroy()
            }
            // Layout waits for the ratio callback; the ratio string itself is not read here.
            it.setOnDimensionRatioListener(object : IxmeRioPreview.OnDimensionRatioListener {
                override fun onRatio(ratio: String) {
                    // A finishing activity gets no layout update, and the popup stays as it is.
                    if (activity.isFinishing) {
                        return
                    }
                    (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                        try {
                            // Global options override the data's size one dimension at a time. For
                            // example, an options width of 200 with a null height gives 200 by
                            // data.height; null options use both data values.
                            val previewOptions = IxmeRio.previewOptions
                            val w = previewOptions?.width ?: data.width
                            val h = previewOptions?.height ?: data.height
                            // The size goes into shared static fields, which the corner math and
                            // the popup update below read.
                            IxmeRioBasePreview.fixedWidth = w
                            IxmeRioBasePreview.fixedHeight = h

                            val saved = IxmeRioGlobalPreviewManager.getSavedPosition()
                            // A saved position is used only if it is valid and belongs to this
                            // campaign. Otherwise corners apply, unless a custom initial position
                            // is in use, in which case the existing static position is kept.
                            if (saved != null && saved.isValid() && saved.campaignKey == data.campaignKey) {
                                // If conversion fails, the coroutine ends, so the popup is neither
                                // moved nor shown here.
                                val pos = saved.toFloatPair() ?: return@launch
                                IxmeRioBasePreview.positionX = pos.first.toInt()
                                IxmeRioBasePreview.positionY = pos.second.toInt()
                            } else if (!IxmeRioBasePreview.isUsingCustomInitialPosition()) {

                                // Corner values place the popup by its margins; any other position
                                // leaves the static position unchanged.
                                when (data.position) {
                                    IxmeRioPreviewPositionConfig.TOP_LEFT -> {
                                        IxmeRioBasePreview.positionX = data.marginLeft
                                        // The top edge sits below the status bar: a status bar of
                                        // 24 and marginTop 16 give y = 40.
                                        IxmeRioBasePreview.positionY = activity.getStatusBarHeight() + data.marginTop
                                    }
                                    IxmeRioPreviewPositionConfig.TOP_RIGHT -> {
                                        // The right edge subtracts width and margin from the
                                        // usable width: 1080 − 300 − 16 gives x = 764.
                                        IxmeRioBasePreview.positionX = activity.getUsableViewWidth() - IxmeRioBasePreview.fixedWidth - data.marginRight
                                        IxmeRioBasePreview.positionY = activity.getStatusBarHeight() + data.marginTop
                                    }

                                    IxmeRioPreviewPositionConfig.BOTTOM_LEFT -> {
                                        IxmeRioBasePreview.positionX = data.marginLeft
                                        // The bottom edge subtracts height and margin from the
                                        // usable height and adds the notch height: 2000 − 400 + 0
                                        // − 16 gives y = 1584.
                                        IxmeRioBasePreview.positionY = activity.getUsableViewHeight() - IxmeRioBasePreview.fixedHeight + getNotchHeight(activity) - data.marginBottom
                                    }
                                    IxmeRioPreviewPositionConfig.BOTTOM_RIGHT -> {
                                        IxmeRioBasePreview.positionX = activity.getUsableViewWidth() - IxmeRioBasePreview.fixedWidth - data.marginRight
                                        IxmeRioBasePreview.positionY = activity.getUsableViewHeight() - IxmeRioBasePreview.fixedHeight + getNotchHeight(activity) - data.marginBottom
                                    }

                                    else -> {}
                                }
                            }

                            // The popup is moved and resized to the shared values; this step is
                            // skipped when popupWindow is null.
                            popupWindow?.safeUpdate(
                                x = IxmeRioBasePreview.positionX,
                                y = IxmeRioBasePreview.positionY,
                                width = IxmeRioBasePreview.fixedWidth,
                                height = IxmeRioBasePreview.fixedHeight,
                            )
                            // The preview and its parent are shown only after layout. Any
                            // exception in this block is swallowed, so on failure only the delayed
                            // visibility check above can reveal the preview.
                            it.visibility = View.VISIBLE
                            (it.parent as? View)?.visibility = View.VISIBLE
                        } catch (_: Exception) {
                        }
                    }
                }
            })
        }
    }
}
