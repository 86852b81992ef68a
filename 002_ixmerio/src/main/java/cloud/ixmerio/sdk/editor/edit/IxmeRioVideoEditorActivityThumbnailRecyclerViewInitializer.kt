/*
 * Looks up the trim thumbnail RecyclerView in the activity's layout, so it must run after the
 * content view is set.
 */
package cloud.ixmerio.sdk.editor.edit

import androidx.recyclerview.widget.RecyclerView

import cloud.ixmerio.sdk.R

internal class IxmeRioVideoEditorActivityThumbnailRecyclerViewInitializer(
    private val activity: IxmeRioVideoEditorActivity
) : () -> RecyclerView {
    override fun invoke() = activity.findViewById<RecyclerView>(R.id.videoEditorThumbnailRecyclerView)
}
