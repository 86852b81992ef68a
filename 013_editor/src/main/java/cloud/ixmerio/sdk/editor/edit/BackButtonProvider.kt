/*
 * Finds the editor's back button in the activity's views on each call, so the layout must already
 * be set.
 */
package cloud.ixmerio.sdk.editor.edit

import android.widget.ImageView
import cloud.ixmerio.sdk.editor.R

internal class BackButtonProvider(private val activity: IxmeRioVideoEditorActivity) : () -> ImageView {
    override fun invoke(): ImageView {
        return activity.findViewById(R.id.videoEditorBackButton)
    }
}
