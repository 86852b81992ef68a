/*
 * Configures a preview that has just been shown in a PopupWindow, then starts playback and sizes
 * and places it. The settings in IxmeRioPreviewData are copied onto the preview and playback
 * starts with the common access key. The SDK status is set to InAppPIP, and campaign, brand,
 * initialize, first-frame and close events are passed on to the callbacks in the data. The preview
 * stays hidden until a dimension ratio arrives. The ratio sets the shared fields fixedWidth,
 * fixedHeight, positionX and positionY on IxmeRioBasePreview, which then resize and move the
 * popup before the preview is shown.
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
import kotlinx.coroutines.launch

/**
 * 팝업 미리보기가 표시될 때 호출되는 콜백
 * 미리보기 설정, 재생 시작 및 리스너 등록을 수행
 */
private class ShowPopupCallback(
    private val preview: IxmeRioPreview?,
    private val data: IxmeRioPreviewData,
    private val activity: Activity
) : (PopupWindow?) -> Unit {
    
    override fun invoke(popupWindow: PopupWindow?) {
        preview?.onPreviewAttachedToWindow()
        preview?.apply {
            // 위치가 정해질 때까지 숨김 (깜빡임 방지)
            (context as? LifecycleOwner)?.lifecycleScope?.launch {
                visibility = View.INVISIBLE
            }
            useCloseButton(data.useCloseButton)
            setCloseButtonConfig(data.closeButtonConfig)
            setRadius(data.radius)
            setMuted(data.isMuted)
            setEnabledVolumeKey(data.isEnabledVolumeKey)
            setResolutionType(data.resolutionType)
            setPostCampaignImageVisible(data.isPostCampaignImageVisible)
            data.backgroundColor?.let { transitionImageView.setBackgroundColor(it) }
            // With no access key the method returns here, so playback never starts, the status is
            // unchanged, no listeners are registered and a hidden preview stays hidden.
            val accessKey = IxmeRioCommon.getAccessKey() ?: return
            start(accessKey, data.campaignKey, data.referrer)
            IxmeRio.status = IxmeRio.Status.InAppPIP
            if (context is LifecycleOwner) {
                setLifecycleObserver(context as LifecycleOwner)
            }
            setOnCampaignListener { campaign ->
                setLiveBadgeVisibility(campaign.campaignStatus ?: IxmeRioPlayerCampaignStatus.READY)
                data.onCampaignListener?.invoke(campaign)
            }
            setOnBrandListener { brand ->
                data.onBrandListener?.invoke(brand)
            }
            setOnInitializeListener { initialized ->
                data.onInitializeListener?.onInit(initialized)
            }
            setOnRenderedFirstFrameListener {
                data.onRenderedFirstFrameListener?.onRendered()
            }
            // On close, the user callback runs first and receives the preview, then the popup is
            // hidden, then the preview is destroyed.
            setOnCloseListener {
                data.onCloseListener?.onClosed(this)
                IxmeRioBasePreview.innerHidePopup()
                destroy()
            }
            setOnDimensionRatioListener(object : IxmeRioPreview.OnDimensionRatioListener {
                override fun onRatio(ratio: String) {
                    // A ratio that arrives after the activity has started finishing is ignored, so
                    // no size or position changes.
                    if (activity.isFinishing) return
                    (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                        try {
                            // "가로:세로" 형식의 비율로 미리보기 크기 계산
                            val values = ratio.split(":").mapNotNull { it.toIntOrNull() }
                            // A malformed ratio, such as "16" or "a:9", leaves the size and
                            // position unchanged and the preview hidden.
                            if (values.size != 2) return@launch
                            if (values[0] > values[1]) {
                                // For a wide ratio, the height comes from the preview's current
                                // width. For example, with "16:9" and a width of 320, the height
                                // is 320*9/16+1 = 181. Integer division truncates the result
                                // before 1 is added.
                                IxmeRioBasePreview.fixedHeight = width * values[1] / values[0] + 1
                            } else {
                                // This branch covers tall and square ratios. With "9:16" and a
                                // height of 320, the width is 320*9/16+1 = 181. Only one of the
                                // two fixed dimensions is recomputed; the other keeps its earlier
                                // value.
                                IxmeRioBasePreview.fixedWidth = height * values[0] / values[1] + 1
                            }

                            // A valid saved position takes priority over the corner setting in the
                            // data.
                            val sp = IxmeRioGlobalPreviewManager.getSavedPosition()
                            if (sp != null && sp.isValid()) {
                                // If the saved position cannot be converted, the coroutine exits
                                // before the popup update, and the preview stays hidden.
                                val position = sp.toFloatPair() ?: return@launch
                                val x = position.first
                                val y = position.second
                                IxmeRioBasePreview.positionX = x.toInt()
                                IxmeRioBasePreview.positionY = y.toInt()
                            } else {
                                // 기본 위치 설정 (커스텀 초기 위치가 설정되지 않은 경우에만)
                                if (!IxmeRioBasePreview.isUsingCustomInitialPosition()) {
                                    when (data.position) {
                                        IxmeRioPreviewPositionConfig.TOP_LEFT -> {
                                            IxmeRioBasePreview.positionX = data.marginLeft
                                            IxmeRioBasePreview.positionY = (activity.getStatusBarHeight() + data.marginTop)
                                        }
                                        IxmeRioPreviewPositionConfig.TOP_RIGHT -> {
                                            // For a right corner, x is the usable width minus the
                                            // preview width minus the right margin.
                                            IxmeRioBasePreview.positionX = (activity.getUsableViewWidth() - IxmeRioBasePreview.fixedWidth - data.marginRight)
                                            IxmeRioBasePreview.positionY = (activity.getStatusBarHeight() + data.marginTop)
                                        }
                                        IxmeRioPreviewPositionConfig.BOTTOM_LEFT -> {
                                            IxmeRioBasePreview.positionX = data.marginLeft
                                            // For a bottom corner, y is the usable height minus
                                            // the preview height, plus the notch height, minus the
                                            // bottom margin.
                                            IxmeRioBasePreview.positionY = (activity.getUsableViewHeight() - IxmeRioBasePreview.fixedHeight + activity.getNotchHeight() - data.marginBottom)
                                        }
                                        IxmeRioPreviewPositionConfig.BOTTOM_RIGHT -> {
                                            IxmeRioBasePreview.positionX = (activity.getUsableViewWidth() - IxmeRioBasePreview.fixedWidth - data.marginRight)
                                            IxmeRioBasePreview.positionY = (activity.getUsableViewHeight() - IxmeRioBasePreview.fixedHeight + activity.getNotchHeight() - data.marginBottom)
                                        }
                                    }
                                }
                            }

                            // 위치 복원 후 PopUp 위치 업데이트
                            popupWindow?.safeUpdate(
                                IxmeRioBasePreview.positionX,
                                IxmeRioBasePreview.positionY,
                                IxmeRioBasePreview.fixedWidth,
                                IxmeRioBasePreview.fixedHeight
                            )

                            // 위치 설정 완료 후 가시성 설정 (깜빡임 방지)
                            visibility = View.VISIBLE
                        } catch (e: Exception) { }
                    }
                }
            })
        }
    }
}
