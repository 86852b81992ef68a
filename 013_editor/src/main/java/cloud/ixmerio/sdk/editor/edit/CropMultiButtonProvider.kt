/*
 * Returns the crop image button found by id in the activity's current layout on each call.
 */
package cloud.ixmerio.sdk.editor.edit

import android.widget.ImageView
import cloud.ixmerio.sdk.editor.R

internal class CropMultiButtonProvider(private val activity: IxmeRioVideoEditorActivity) : () -> ImageView {
    override fun invoke(): ImageView {
        return activity.findViewById(R.id.cropButton)
    }

}
