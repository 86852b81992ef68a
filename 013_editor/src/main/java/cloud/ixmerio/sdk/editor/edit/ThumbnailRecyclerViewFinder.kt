/*
 * Looks up the thumbnail strip RecyclerView in the activity's layout; each call repeats the
 * findViewById lookup, with no caching.
 */
package cloud.ixmerio.sdk.editor.edit

import androidx.recyclerview.widget.RecyclerView

import cloud.ixmerio.sdk.editor.R

internal class ThumbnailRecyclerViewFinder(
    private val activity: IxmeRioVideoEditorActivity,
) : () -> RecyclerView {
    override fun invoke(): RecyclerView =
        activity.findViewById(R.id.videoEditorThumbnailRecyclerView)
}
