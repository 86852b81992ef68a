/*
 * Looks up the filterButton view by id on each call, and returns null if the layout lacks it.
 */
package cloud.ixmerio.sdk.editor.edit

import android.widget.ImageView

import cloud.ixmerio.sdk.R

internal class FilterMultiButtonProvider(private val activity: IxmeRioVideoEditorActivity) : () -> ImageView? {
    override operator fun invoke(): ImageView? {
        return activity.findViewById(R.id.filterButton)
    }
}
