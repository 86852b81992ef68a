package cloud.ixmerio.sdk

import android.app.Activity
import android.view.View
import android.widget.PopupWindow

/**
 * Resizes and places the preview popup each time the preview reports its video's aspect ratio.
 */
internal class IxmeRioPreviewRatioListener(
    private val activity: Activity,
    private val preview: IxmeRioPreview,
    private val data: IxmeRioPreviewData,
    private val view: View,
    private val popupWindow: PopupWindow?
) : IxmeRioPreview.OnDimensionRatioListener {
    override fun onRatio(ratio: String) {
        IxmeRioPreviewRatioUpdate(ratio, preview, data, activity, view, popupWindow).update()
    }
}
