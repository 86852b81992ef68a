/*
 * Looks up the filter toolbar in the activity's views whenever invoked.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.views.IxmeRioFilterBaseToolbar

internal class FilterToolbarProvider(private val activity: IxmeRioVideoEditorActivity) : () -> IxmeRioFilterBaseToolbar {
    override fun invoke(): IxmeRioFilterBaseToolbar {
        // The view found under this id must be a IxmeRioFilterBaseToolbar, or the cast fails.
        return activity.findViewById(R.id.videoEditorFilterToolbar)
    }
}
