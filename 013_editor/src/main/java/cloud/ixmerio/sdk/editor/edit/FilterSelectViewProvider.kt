/*
 * Looks up the filter selection view in the activity's views whenever invoked.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.views.IxmeRioFilterSelectView

internal class FilterSelectViewProvider(private val activity: IxmeRioVideoEditorActivity) : () -> IxmeRioFilterSelectView {
    override fun invoke(): IxmeRioFilterSelectView {
        // The view found under this id must be a IxmeRioFilterSelectView, or the cast fails.
        return activity.findViewById(R.id.videoEditorFilterContainer)
    }


}
