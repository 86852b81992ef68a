/*
 * Runs one-time setup once the preview has a usable height. It fires the init listener, chooses
 * the close-button margins by the preview's size, and then removes itself from the view tree
 * observer. Layout passes with a height under 10 return early and leave the listener registered
 * for the next pass.
 */
package cloud.ixmerio.sdk

import android.view.ViewGroup
import android.view.ViewTreeObserver

import cloud.ixmerio.sdk.common.extension.toDp

internal class IxmeRioPreviewGlobalLayoutListener(private val preview: IxmeRioPreview) :
    ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // wait until the view has been laid out with a real height
        if (preview.height < 10) return

        preview.onInitializeListener?.onInit(preview)

        //close button 설정
        if (preview.height.toFloat() < 200.toDp(preview.context)
        ) {
            // Margins change only when the close button already has MarginLayoutParams; any other
            // params type is left as it is.
            preview.closeButton.layoutParams?.let { params ->
                (params as? ViewGroup.MarginLayoutParams)?.run {
                    setMargins(
                        6.toDp(preview.context).toInt(),
                        6.toDp(preview.context).toInt(),
                        6.toDp(preview.context).toInt(),
                        6.toDp(preview.context).toInt()
                    )
                }
            }
        } else {
            preview.closeButton.layoutParams?.let { params ->
                (params as? ViewGroup.MarginLayoutParams)?.run {
                    setMargins(
                        8.toDp(preview.context).toInt(),
                        8.toDp(preview.context).toInt(),
                        8.toDp(preview.context).toInt(),
                        8.toDp(preview.context).toInt()
                    )
                }
            }
        }

        // Removing the listener here means init and margin setup run once per registration.
        preview.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
