package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.editor.views.IxmeRioFilterSelectView

/**
 * Cast to IxmeRioFilterSelectView on return, so another view type under this id throws.
 */
internal class FilterSelectViewProvider(private val activity: IxmeRioVideoEditorActivity) : () -> IxmeRioFilterSelectView? {
    override operator fun invoke(): IxmeRioFilterSelectView? {
        return activity.findViewById(R.id.videoEditorFilterContainer)
    }
}
