/*
 * Finds the volume toolbar by id, typed as IxmeRioFilterBaseToolbar, so the view at that id must
 * be of that type.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.editor.views.IxmeRioFilterBaseToolbar

internal class IxmeRioVideoEditorActivityVolumeToolbarInitializer(
    private val activity: IxmeRioVideoEditorActivity
) : () -> IxmeRioFilterBaseToolbar {
    override fun invoke() = activity.findViewById<IxmeRioFilterBaseToolbar>(R.id.videoEditorVolumeToolbar)
}
