package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.editor.views.IxmeRioCropSelectView

/**
 * The result is cast to IxmeRioCropSelectView, so a different view type under this id throws.
 */
internal class CropSelectViewProvider(private val activity: IxmeRioVideoEditorActivity) : () -> IxmeRioCropSelectView? {
    override operator fun invoke(): IxmeRioCropSelectView? {
        return activity.findViewById(R.id.videoEditorCropContainer)
    }
}
