/*
 * Returns the videoEditorVolumeToolbar view as a IxmeRioFilterBaseToolbar, doing a fresh
 * findViewById lookup on the activity every time it is invoked.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.views.IxmeRioFilterBaseToolbar

internal class IxmeRioVideoEditorVolumeToolbarProvider(val activity: IxmeRioVideoEditorActivity): () -> IxmeRioFilterBaseToolbar {
    override fun invoke(): IxmeRioFilterBaseToolbar {
        return activity.findViewById(R.id.videoEditorVolumeToolbar)
    }
}
