/*
 * Runs when the preview popup is attached: it applies the display settings from the data, starts
 * the campaign with the stored access key, and connects the preview's listeners to the callbacks
 * in the data. Placement waits until the preview reports a dimension ratio. At that point the size
 * is taken from the global options or the data. The position is taken from a saved position for
 * the same campaign, or else from the configured corner. Both are written to static fields on the
 * base preview, and then the popup is updated and shown.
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
 * 프리뷰 팝업이 윈도우에 부착된 직후 호출되는 콜백
 * 1. 닫기 버튼, 볼륨 키, 초기 뮤트 상태 등의 기본 설정을 적용합니다.
 * 2. 라이브 시작하고 라이프 사이클 바인딩
 * 3. 라이브 픽셀 사이즈, 초기 위치 설정 및 팝업 위치 업데이트
 */
internal class PopupAttachedAction(
    private val preview: IxmeRioPreview?,
    private val data: IxmeRioPreviewData,
    private val activity: Activity
) {
    operator fun invoke(popup: PopupWindow?) {
        preview?.onPreviewAttachedToWindow()
        // The local non-null copy shadows the nullable property, so a null preview stops here
        // after the attach call.
        val preview = preview ?: return
        preview.showInAppPipTransitionOverlayIfNeeded()
        // 3초 뒤에도 프리뷰가 INVISIBLE 상태이면 강제로 표시한다.
        (preview.context as? LifecycleOwner)?.lifecycleScope?.launch {
            // The ratio callback below normally makes the preview visible. This is a fallback for
            // when it has not done so after 3000 ms, and it only runs if the context is a
            // LifecycleOwner.
            delay(3000)
            if (preview.visibility == View.INVISIBLE) {
                preview.visibility = View.VISIBLE
            }
        }
        preview.useCloseButton(data.useCloseButton)
        preview.setCloseButtonConfig(data.closeButtonConfig)
        preview.setRadius(data.radius)
        preview.isMuted = data.isMuted
        preview.isEnabledVolumeKey = data.isEnabledVolumeKey
        preview.resolutionType = data.resolutionType

        preview.isPostCampaignImageVisible = data.isPostCampaignImageVisible
        data.backgroundColor?.let { preview.transitionImageView.setBackgroundColor(it.toInt()) }
        // Without an access key the method returns here, so the status and all listeners below are
        // never set.
        IxmeRioCommon.getAccessKey()?.let { accessKey ->
            preview.start(accessKey, data.campaignKey, data.referrer)
        } ?: return
        IxmeRio.status = IxmeRio.Status.InAppPIP
        (preview.context as? LifecycleOwner)?.let { lifeCycleOwner->
            preview.setLifecycleObserver(lifeCycleOwner)
        }
        preview.setOnCampaignListener {
            // A missing campaign status is treated as READY for the live badge.
            val status = it.campaignStatus ?: IxmeRioPlayerCampaignStatus.READY
            preview.setLiveBadgeVisibility(status)
            data.onCampaignListener?.invoke(it)
        }
        preview.setOnBrandListener {
            data.onBrandListener?.invoke(it)
        }
        preview.setOnInitializeListener {
            data.onInitializeListener?.onInit(it)
        }
        preview.setOnRenderedFirstFrameListener {
            data.onRenderedFirstFrameListener?.onRendered()
            // Hides the overlay shown at the start once the first frame is drawn.
            preview.hideInAppPipTransitionOverlay()
        }
        preview.setOnCloseListener {
            with(IxmeRioPreview) { preview.close() }
        }
        preview.setOnDimensionRatioListener(object : IxmeRioPreview.OnDimensionRatioListener {
            override fun onRatio(ratio: String) {
                // The placement runs in the activity's lifecycleScope, so it is skipped for a
                // finishing activity or one that is not a LifecycleOwner.
                if (activity.isFinishing) return
                if (activity !is LifecycleOwner) return
                activity.lifecycleScope.launch {
                    // Any exception is swallowed, which skips the remaining steps and leaves the
                    // popup unchanged.
                    try {
                        // Global options take precedence over the data. For example, with no
                        // options and data of 300×500, the fixed size becomes 300×500.
                        val (width, height) = IxmeRio.previewOptions?.let { options ->
                            options.width to options.height
                        } ?: (data.width to data.height)

                        IxmeRioBasePreview.fixedWidth = width
                        IxmeRioBasePreview.fixedHeight = height

                        val savedPosition = IxmeRioGlobalPreviewManager.getSavedPosition()
                        // A saved position is reused only if it is valid and belongs to the same
                        // campaign.
                        if (savedPosition?.isValid() == true &&
                            savedPosition.campaignKey == data.campaignKey) {
                            // A null pair ends the coroutine before the popup is updated or made
                            // visible.
                            val savedPositionPair = savedPosition.toFloatPair() ?: return@launch
                            IxmeRioBasePreview.positionX = savedPositionPair.first.toInt()
                            IxmeRioBasePreview.positionY = savedPositionPair.second.toInt()
                        } else if(!IxmeRioBasePreview.isUsingCustomInitialPosition()) {
                            when (data.position) {
                                IxmeRioPreviewPositionConfig.TOP_LEFT -> {
                                    IxmeRioBasePreview.positionX = data.marginLeft
                                    // Top corners start below the status bar.
                                    IxmeRioBasePreview.positionY = activity.getStatusBarHeight() + data.marginTop
                                }
                                IxmeRioPreviewPositionConfig.TOP_RIGHT -> {
                                    // For example, a usable width of 1080, a fixed width of 300
                                    // and marginRight 24 give x = 756.
                                    IxmeRioBasePreview.positionX = activity.getUsableViewWidth() - IxmeRioBasePreview.fixedWidth - data.marginRight
                                    IxmeRioBasePreview.positionY = activity.getStatusBarHeight() + data.marginTop
                                }
                                IxmeRioPreviewPositionConfig.BOTTOM_LEFT -> {
                                    IxmeRioBasePreview.positionX = data.marginLeft
                                    // For example, a usable height of 2000, a fixed height of 500,
                                    // a notch of 80 and marginBottom 40 give y = 1540.
                                    IxmeRioBasePreview.positionY = activity.getUsableViewHeight() - IxmeRioBasePreview.fixedHeight + activity.getNotchHeight() - data.marginBottom
                                }
                                IxmeRioPreviewPositionConfig.BOTTOM_RIGHT -> {
                                    IxmeRioBasePreview.positionX = activity.getUsableViewWidth() - IxmeRioBasePreview.fixedWidth - data.marginRight
                                    IxmeRioBasePreview.positionY = activity.getUsableViewHeight() - IxmeRioBasePreview.fixedHeight + activity.getNotchHeight() - data.marginBottom
                                }
                            }
                        }
                        // With a null popup nothing is resized, but the preview is still made
                        // visible.
                        popup?.safeUpdate(
                            x = IxmeRioBasePreview.positionX,
                            y = IxmeRioBasePreview.positionY,
                            width = IxmeRioBasePreview.fixedWidth,
                            height = IxmeRioBasePreview.fixedHeight)
                        preview.visibility = View.VISIBLE
                        (preview.parent as? View)?.visibility = View.VISIBLE
                        IxmeRio.status = IxmeRio.Status.InAppPIP
                    } catch (e: Exception) {

                    }
                }
            }
        })
    }
}
