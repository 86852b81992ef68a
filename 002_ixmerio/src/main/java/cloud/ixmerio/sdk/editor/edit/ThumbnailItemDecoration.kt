/*
 * Pads the thumbnail strip so the first item gets the activity margin on its left. The last item
 * gets it on its right only when the count reaches activity.thumbnailItemCount. Every other item
 * gets no offset.
 */
package cloud.ixmerio.sdk.editor.edit

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class ThumbnailItemDecoration(
    private val activity: IxmeRioVideoEditorActivity,
    private val thumbnailsCount: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        val position = parent.getChildAdapterPosition(view)
        if (position == 0) {
            outRect.left = activity.margin
            outRect.right = 0
        } else if (thumbnailsCount >= activity.thumbnailItemCount && position == thumbnailsCount - 1) {
            outRect.left = 0
            outRect.right = activity.margin
        } else {
            outRect.left = 0
            outRect.right = 0
        }
    }

}
