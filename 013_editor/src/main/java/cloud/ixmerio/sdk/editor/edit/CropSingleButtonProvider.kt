/*
 * Returns the single-layout crop image button, found by id in the activity's layout on each call.
 */
package cloud.ixmerio.sdk.editor.edit

import android.widget.ImageView
import cloud.ixmerio.sdk.editor.R

internal class CropSingleButtonProvider(private val activity: IxmeRioVideoEditorActivity) : () -> ImageView {
    override fun invoke(): ImageView {
        return activity.findViewById(R.id.cropSingleButton)
    }

}
