package cloud.ixmerio.sdk.shorts

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The full-type feed's vertical pager layout (written for the old full-type view, as the 020
 * DetailLayoutManager): one page per item; it does not scroll while the feed is empty.
 */
internal class IxmeRioShortformFullTypeViewLayoutManager(
    context: Context,
    private val view: IxmeRioShortformFullTypeView,
) : LinearLayoutManager(context, RecyclerView.VERTICAL, false) {
    override fun canScrollVertically(): Boolean {
        return view.shortsList.isNotEmpty() && super.canScrollVertically()
    }
}
