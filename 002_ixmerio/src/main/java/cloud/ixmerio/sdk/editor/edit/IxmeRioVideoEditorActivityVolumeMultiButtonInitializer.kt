/*
 * Finds the mute ImageView by its muteButton id in the activity's inflated layout.
 */
package cloud.ixmerio.sdk.editor.edit

import android.widget.ImageView

import cloud.ixmerio.sdk.R

internal class IxmeRioVideoEditorActivityVolumeMultiButtonInitializer(
    private val activity: IxmeRioVideoEditorActivity
) : () -> ImageView {
    override fun invoke() = activity.findViewById<ImageView>(R.id.muteButton)
}
