/*
 * Looks up the filterSingleButton view by id on each call, and returns null if the layout lacks
 * it.
 */
package cloud.ixmerio.sdk.editor.edit

import android.widget.ImageView

import cloud.ixmerio.sdk.R

internal class FilterSingleButtonProvider(private val activity: IxmeRioVideoEditorActivity) : () -> ImageView? {
    override operator fun invoke(): ImageView? {
        return activity.findViewById(R.id.filterSingleButton)
    }
}
