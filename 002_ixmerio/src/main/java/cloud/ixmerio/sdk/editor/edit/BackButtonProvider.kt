/*
 * Looks up the back button by id on every call, and returns null when the layout lacks it.
 */
package cloud.ixmerio.sdk.editor.edit

import android.widget.ImageView

import cloud.ixmerio.sdk.R

internal class BackButtonProvider(private val activity: IxmeRioVideoEditorActivity) : () -> ImageView? {
    override operator fun invoke(): ImageView? {
        return activity.findViewById(R.id.videoEditorBackButton)
    }
}
