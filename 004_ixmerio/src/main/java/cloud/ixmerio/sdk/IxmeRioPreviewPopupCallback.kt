/*
 * Configures a preview once its popup window is ready. Appearance settings (close button, radius,
 * mute) are applied first. Then, if an access key is available, playback starts and the preview's
 * callbacks are bridged to those supplied in the preview data. The popup window, which may be
 * null, is handed to the ratio listener along with the activity, view and data.
 */
package cloud.ixmerio.sdk

import android.app.Activity
import android.view.View
import android.widget.PopupWindow

import androidx.lifecycle.LifecycleOwner

import cloud.ixmerio.sdk.common.IxmeRioBasePreview
import cloud.ixmerio.sdk.common.IxmeRioCommon

internal class IxmeRioPreviewPopupCallback(
    private val preview: IxmeRioPreview?,
    private val data: IxmeRioPreviewData,
    private val activity: Activity,
    private val view: View
) : (PopupWindow?) -> Unit {
    override fun invoke(popupWindow: PopupWindow?) {
        preview?.let { it ->
            it.useCloseButton(data.useCloseButton)
            it.setRadius(data.radius)
            it.setMuted(data.isMuted)

            // Without an access key, the preview keeps its appearance settings but is never
            // started and gets no listeners.
            IxmeRioCommon.getAccessKey()?.let { accessKey ->
                it.start(
                    accessKey,
                    data.campaignKey,
                    data.referrer
                )
                // A lifecycle observer is attached only when the preview's context is a
                // LifecycleOwner.
                when (it.context) {
                    is LifecycleOwner -> {
                        it.setLifecycleObserver(
                            it.context as LifecycleOwner
                        )
                    }
                    else -> {}
                }
                it.setOnCampaignListener { campaign ->
                    data.onCampaignListener?.invoke(campaign)
                }
                it.setOnBrandListener { brand ->
                    data.onBrandListener?.invoke(brand)
                }
                it.setOnInitializeListener { preview ->
                    data.onInitializeListener?.onInit(preview)
                }
                it.setOnRenderedFirstFrameListener {
                    data.onRenderedFirstFrameListener?.onRendered()
                }
                it.setOnCloseListener { _ ->
                    data.onCloseListener?.onClosed(it)
                    IxmeRioBasePreview.innerHidePopup()
                }

                it.setOnDimensionRatioListener(
                    IxmeRioPreviewRatioListener(
                        activity,
                        it,
                        data,
                        view,
                        popupWindow
                    )
                )
            }
        }
    }
}
