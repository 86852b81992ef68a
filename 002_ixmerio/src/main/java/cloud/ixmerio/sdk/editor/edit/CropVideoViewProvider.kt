package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.editor.edit.crop.cropview.IxmeRioCropVideoView

/**
 * Cast to IxmeRioCropVideoView on return, so another view type under this id throws.
 */
internal class CropVideoViewProvider(private val activity: IxmeRioVideoEditorActivity) : () -> IxmeRioCropVideoView? {
    override operator fun invoke(): IxmeRioCropVideoView? {
        return activity.findViewById(R.id.videoEditorCropVideoView)
    }
}
