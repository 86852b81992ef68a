/*
 * Horizontal, non-reversed list layout that blocks horizontal scrolling while the view model
 * reports encoding as active.
 */
package cloud.ixmerio.sdk.editor.edit

import androidx.recyclerview.widget.LinearLayoutManager

internal class EditorLayoutManager(
    private val activity: IxmeRioVideoEditorActivity
) : LinearLayoutManager(activity, HORIZONTAL, false) {
    override fun canScrollHorizontally(): Boolean {
        return !activity.viewModel.isEncodingActive
    }
}
