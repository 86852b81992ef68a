/*
 * Pads the thumbnail strip horizontally. The first item gets the activity's margin on its left.
 * The last item gets it on its right, but only when there are at least thumbnailItemCount
 * thumbnails. Every other item gets no offset.
 */
package cloud.ixmerio.sdk.editor.edit

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ThumbnailItemDecoration(
    private val activity: IxmeRioVideoEditActivity,
    private val thumbnailsCount: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)

        // A view that is being removed can report NO_POSITION (-1), which falls through to the
        // zero-offset branch.
        val position = parent.getChildAdapterPosition(view)
        when {
            position == 0 -> {
                outRect.left = activity.margin
                outRect.right = 0
            }

            // Example: with 10 thumbnails and thumbnailItemCount 8, position 9 gets the right
            // margin. With 5 thumbnails, no item does. A single thumbnail matches the first branch
            // only.
            thumbnailsCount >= activity.thumbnailItemCount && position == thumbnailsCount - 1 -> {
                outRect.left = 0
                outRect.right = activity.margin
            }

            else -> {
                outRect.left = 0
                outRect.right = 0
            }
        }
    }
}
