package cloud.ixmerio.sdk.shorts

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The full-screen feed's vertical pager layout: one page per item; it does not scroll while
 * the detail view has scrolling switched off (suppressLayout) or the list is empty.
 */
internal class DetailLayoutManager(
    context: Context,
    private val view: IxmeRioShortformDetailTypeView,
) : LinearLayoutManager(context, RecyclerView.VERTICAL, false) {
    override fun canScrollVertically(): Boolean {
        return view.getShortsList().isNotEmpty() && super.canScrollVertically()
    }
}
