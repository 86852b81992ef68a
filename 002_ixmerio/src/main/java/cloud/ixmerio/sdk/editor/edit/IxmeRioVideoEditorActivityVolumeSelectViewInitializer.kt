/*
 * Finds the volume select view by the videoEditorVolumeContainer id; the view at that id must be
 * an IxmeRioVolumeSelectView.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.editor.views.IxmeRioVolumeSelectView

internal class IxmeRioVideoEditorActivityVolumeSelectViewInitializer(
    private val activity: IxmeRioVideoEditorActivity
) : () -> IxmeRioVolumeSelectView {
    override fun invoke() = activity.findViewById<IxmeRioVolumeSelectView>(R.id.videoEditorVolumeContainer)
}
