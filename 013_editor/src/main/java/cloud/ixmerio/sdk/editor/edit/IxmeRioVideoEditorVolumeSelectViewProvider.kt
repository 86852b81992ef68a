/*
 * Returns the activity's videoEditorVolumeContainer view as a IxmeRioVolumeSelectView, looked up
 * by id on each call; that view must be of this type.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.views.IxmeRioVolumeSelectView

internal class IxmeRioVideoEditorVolumeSelectViewProvider(private val activity: IxmeRioVideoEditorActivity): () -> IxmeRioVolumeSelectView {
    override fun invoke(): IxmeRioVolumeSelectView {
        return activity.findViewById(R.id.videoEditorVolumeContainer)
    }
}
