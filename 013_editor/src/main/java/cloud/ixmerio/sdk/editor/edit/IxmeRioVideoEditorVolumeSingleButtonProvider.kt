/*
 * Returns the activity's muteSingleButton ImageView, looked up by id each time the provider is
 * invoked.
 */
package cloud.ixmerio.sdk.editor.edit

import android.widget.ImageView

import cloud.ixmerio.sdk.editor.R

internal class IxmeRioVideoEditorVolumeSingleButtonProvider(private val activity: IxmeRioVideoEditorActivity): () -> ImageView {
    override fun invoke(): ImageView {
        return activity.findViewById(R.id.muteSingleButton)
    }
}
