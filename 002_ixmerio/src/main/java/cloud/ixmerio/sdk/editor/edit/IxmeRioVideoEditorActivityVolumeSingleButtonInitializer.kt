/*
 * Finds the single mute ImageView by the muteSingleButton id in the inflated layout.
 */
package cloud.ixmerio.sdk.editor.edit

import android.widget.ImageView

import cloud.ixmerio.sdk.R

internal class IxmeRioVideoEditorActivityVolumeSingleButtonInitializer(
    private val activity: IxmeRioVideoEditorActivity
) : () -> ImageView {
    override fun invoke() = activity.findViewById<ImageView>(R.id.muteSingleButton)
}
