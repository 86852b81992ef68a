/*
 * Looks up the crop selection view in the activity's views whenever invoked.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.views.IxmeRioCropSelectView

internal class CropSelectViewProvider(private val activity: IxmeRioVideoEditorActivity) : () -> IxmeRioCropSelectView {
    override fun invoke(): IxmeRioCropSelectView {
        // The view found under this id must be a IxmeRioCropSelectView, or the cast fails.
        return activity.findViewById(R.id.videoEditorCropContainer)
    }
}
