/*
 * Returns the activity's muteButton ImageView, found by id each time it is invoked, so it reflects
 * the current layout.
 */
package cloud.ixmerio.sdk.editor.edit

import android.widget.ImageView

import cloud.ixmerio.sdk.editor.R

internal class IxmeRioVideoEditorVolumeMultiButtonProvider(private val activity: IxmeRioVideoEditorActivity): () -> ImageView {
    override fun invoke(): ImageView {
        return activity.findViewById(R.id.muteButton)
    }
}
