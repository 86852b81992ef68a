/*
 * Runs when the popup's preview attaches, and receives the nullable PopupWindow that hosts it. It
 * copies the display and audio settings from the preview data onto the preview, starts playback
 * with the shared access key, and forwards each preview callback to the matching listener in the
 * data. When the preview reports its video ratio, it recomputes the popup's size and position in
 * the shared static fields of IxmeRioBasePreview and applies them to the window. If the preview is
 * null, nothing runs.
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
import kotlinx.coroutines.launch

/**
 * PopupWindow에 preview가 attach될 때 호출되는 콜백.
 *
 * preview 설정 적용, 콜백 리스너 등록, 팝업 위치 재계산을 처리한다.
 */
internal class ShowPopupAttachListener(
    private val preview: IxmeRioPlayerPreview?,
    private val data: IxmeRioPlayerPreviewData,
    private val activity: Activity,
    private val view: View
) : (PopupWindow?) -> Unit {
    override fun invoke(window: PopupWindow?) {
        // This runs before the access key check, so it happens even when playback never starts.
        preview?.onPreviewAttachedToWindow()
        preview?.let { p ->
            p.useCloseButton(data.useCloseButton)
            p.setRadius(data.radius)
            p.isMuted = data.isMuted
            p.isEnabledVolumeKey = data.isEnabledVolumeKey
            p.resolutionType = data.resolutionType
            p.setPostCampaignImageVisible(data.isPostCampaignImageVisible)
            // access key가 없으면 시작하지 않고 리스너도 등록하지 않는다
            val accessKey = IxmeRioCommon.getAccessKey() ?: return
            p.start(
                accessKey,
                data.campaignKey,
                data.referrer,
            )
            // The lifecycle observer is registered only when the preview's context is itself a
            // LifecycleOwner; otherwise this step is skipped.
            if ((p.context as? LifecycleOwner) != null) {
                p.setLifecycleObserver(p.context as LifecycleOwner)
            }
            p.setOnCampaignListener {
                data.onCampaignListener?.invoke(it)
            }
            p.setOnBrandListener {
                data.onBrandListener?.invoke(it)
            }
            p.setOnInitializeListener {
                data.onInitializeListener?.onInit(it)
            }
            p.setOnRenderedFirstFrameListener {
                data.onRenderedFirstFrameListener?.onRendered()
            }
            p.setOnCloseListener {
                // The close listener receives the preview before the popup is hidden.
                data.onCloseListener?.onClosed(p)
                IxmeRioBasePreview.innerHidePopup()
            }

            p.setOnDimensionRatioListener(object : IxmeRioPlayerPreview.OnDimensionRatioListener {
                override fun onRatio(ratio: String) {
                    // Ratios that arrive after the activity starts finishing are dropped. The work
                    // is launched in the activity's lifecycleScope, so nothing runs if the
                    // activity is not a LifecycleOwner.
                    if (activity.isFinishing) return
                    (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                        try {
                            // Non-numeric parts are dropped, so "16:9" gives [16, 9], while "16:x"
                            // gives [16] and fails the size check.
                            val ratioArray = ratio.split(":").mapNotNull { it.toIntOrNull() }
                            // A wider ratio keeps the width and derives the height, e.g. width 320
                            // at 16:9 gives 320*9/16 = 180. Otherwise the height is kept and the
                            // width is derived, e.g. height 320 at 9:16 gives 180. Integer
                            // division truncates, and "0:0" divides by zero, which the catch
                            // swallows.
                            if (ratioArray.size == 2) {
                                // 가로 비율이 세로 비율보다 크면 가로 영상
                                if (ratioArray[0] > ratioArray[1]) {
                                    //기본 세로값 변경
                                    IxmeRioBasePreview.fixedHeight = (p.width * ratioArray[1]) / ratioArray[0]
                                } else {  //세로가 더 크거나 같으면 세로 영상. 같을 경우는 1:1 정방형
                                    // 기본 가로값 변경
                                    IxmeRioBasePreview.fixedWidth = (p.height * ratioArray[0]) / ratioArray[1]
                                }

                                // Positions use the sizes just computed; any other position leaves
                                // positionX and positionY at their previous values.
                                when (data.position) {
                                    IxmeRioPreviewPositionConfig.TOP_LEFT -> {
                                        IxmeRioBasePreview.positionX = data.marginLeft
                                        IxmeRioBasePreview.positionY = activity.getStatusBarHeight() + data.marginTop
                                    }
                                    IxmeRioPreviewPositionConfig.TOP_RIGHT -> {
                                        // Right-aligned X subtracts the width and right margin
                                        // from the screen width, e.g. 1080 - 180 - 16 = 884.
                                        IxmeRioBasePreview.positionX = view.resources.displayMetrics.widthPixels - IxmeRioBasePreview.fixedWidth - data.marginRight
                                        IxmeRioBasePreview.positionY = activity.getStatusBarHeight() + data.marginTop
                                    }
                                    IxmeRioPreviewPositionConfig.BOTTOM_LEFT -> {
                                        IxmeRioBasePreview.positionX = data.marginLeft
                                        // Bottom Y subtracts the height and bottom margin from the
                                        // screen height and adds the notch height.
                                        IxmeRioBasePreview.positionY = view.resources.displayMetrics.heightPixels - IxmeRioBasePreview.fixedHeight + activity.getNotchHeight() - data.marginBottom
                                    }
                                    IxmeRioPreviewPositionConfig.BOTTOM_RIGHT -> {
                                        IxmeRioBasePreview.positionX = view.resources.displayMetrics.widthPixels - IxmeRioBasePreview.fixedWidth - data.marginRight
                                        IxmeRioBasePreview.positionY = view.resources.displayMetrics.heightPixels - IxmeRioBasePreview.fixedHeight + activity.getNotchHeight() - data.marginBottom
                                    }
                                    else -> {}
                                }
                                // With a null window the shared fields still change, but no popup
                                // is moved.
                                window?.update(
                                    IxmeRioBasePreview.positionX,
                                    IxmeRioBasePreview.positionY,
                                    IxmeRioBasePreview.fixedWidth,
                                    IxmeRioBasePreview.fixedHeight
                                )
                            }
                        } catch (e: Exception) {
                            // 비율 계산이나 팝업 갱신 실패는 무시한다
                        }
                    }
                }
            })
        }
    }
}
