/*
 * Runs when the popup is shown and wires up its preview. It applies the close-button setting,
 * starts playback with the stored access key and campaign data, and binds the preview to its
 * context if that context is a lifecycle owner. Finally it registers the close and ratio
 * listeners.
 */
package cloud.ixmerio.sdk

import android.app.Activity
import android.view.View
import android.widget.PopupWindow

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.exoplayer.IxmeRioBasePreview

import androidx.lifecycle.LifecycleOwner

private class IxmeRioPreviewShowPopupCallback(
    private val preview: IxmeRioPreview?,
    private val data: IxmeRioPreviewData,
    private val view: View
) : (PopupWindow?) -> Unit {
    override fun invoke(popupWindow: PopupWindow?) {
        // A null preview, or a missing access key two lines down, stops setup early. In the second
        // case the close-button setting has already been applied.
        val preview = this.preview ?: return
        preview.useCloseButton(data.useCloseButton)
        val accessKey = IxmeRioCommon.getAccessKey() ?: return
        preview.start(accessKey, data.campaignKey, data.referrer)
        preview.context.let {
            if (it is LifecycleOwner) {
                preview.setLifecycleObserver(it)
            }
        }
        preview.setOnCloseListener {
            IxmeRioBasePreview.innerHidePopup()
        }
        // The popup window may be null and is handed on unchanged. view.context must be an
        // Activity, or the cast throws.
        preview.setOnDimensionRatioListener(
            IxmeRioPreviewRatioListener(
                view.context as Activity,
                preview,
                data,
                view,
                popupWindow
            )
        )
    }
}
