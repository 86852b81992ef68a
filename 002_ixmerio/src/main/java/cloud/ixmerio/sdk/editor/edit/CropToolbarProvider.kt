package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.editor.views.IxmeRioFilterBaseToolbar

/**
 * Cast to IxmeRioFilterBaseToolbar on return, so another view type under this id throws.
 */
internal class CropToolbarProvider(private val activity: IxmeRioVideoEditorActivity) : () -> IxmeRioFilterBaseToolbar? {
    override operator fun invoke(): IxmeRioFilterBaseToolbar? {
        return activity.findViewById(R.id.videoEditorCropToolbar)
    }
}
