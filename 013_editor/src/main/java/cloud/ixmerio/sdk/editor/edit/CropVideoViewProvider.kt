/*
 * Looks up the crop video view in the activity's views whenever invoked.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.edit.crop.cropview.IxmeRioCropVideoView

internal class CropVideoViewProvider(private val activity: IxmeRioVideoEditorActivity) : () -> IxmeRioCropVideoView {
    override fun invoke(): IxmeRioCropVideoView {
        // The view found under this id must be a IxmeRioCropVideoView, or the cast fails.
        return activity.findViewById(R.id.videoEditorCropVideoView)
    }

}
