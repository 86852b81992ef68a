/*
 * Shows shortform cards in a RecyclerView grid and turns its scroll position into lists of adapter
 * positions, which it publishes on the inherited playable and visible LiveData. It also asks the
 * view model for more items as the user nears the end of the list. The init block wires up the
 * layout manager, adapter, scroll listeners and spacing decoration, and observes the view model's
 * list, error and loading streams only when the context is a LifecycleOwner. Setting spanCount
 * rebuilds the spacing decoration, whose margins depend on both the requested and the actual
 * column count. disablePlayVideos and enablePlayVideos work as a pair: the first clears the
 * positions and detaches the position listener, and the second recomputes the positions at once
 * and reattaches the listener.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.graphics.Rect
import android.os.Parcelable
import android.util.AttributeSet
import android.util.Log
import android.util.SparseArray
import android.view.View
import androidx.annotation.IntRange
import androidx.annotation.Keep
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.network.IxmeRioNetwork

@Keep
class IxmeRioShortformCardTypeView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : IxmeRioShortformBaseTypeView(context, attr, defStyleAttr, IxmeRioShortform.ViewType.CARD_TYPE1) {
    private val view: View by lazy {
        inflate(context, R.layout.view_short_form_card_swipe_ixmerio, this)
    }
    private val recyclerView: RecyclerView by lazy {
        view.findViewById(R.id.recyclerView)
    }
    private val layoutManager: GridLayoutManager by lazy {
        createLayoutManager(context)
    }
    /**
     * Column count as the caller requested it, before the tablet bump; the decoration reads it to
     * choose wider outer margins when one column was asked for.
     */
    private var realSpanCount = 1
    private val pagerSnapHelper = PagerSnapHelper()
    /**
     * The getter returns the layout manager's count, not realSpanCount, so setting 2 on a tablet
     * makes this read back 3.
     */
    var spanCount: Int
        get() = layoutManager.spanCount
        set(@IntRange(from = 1L) value) {
            realSpanCount = value
            // Tablets show one more column than requested
            layoutManager.spanCount = if (context.isTablet()) value + 1 else value
            // Removes the previous built-in decoration before adding a new one so spacing does not
            // pile up; itemDecoration() stores the new one in the field for the next call.
            itemDecoration?.apply {
                recyclerView.removeItemDecoration(this)
            }
            recyclerView.addItemDecoration(itemDecoration())
        }
    private val findPositionScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Picks one row of positions: the first row when item 0 is fully visible, the last
            // partial row when the final item is fully visible, and otherwise the middle visible
            // row. For example, with spanCount 2, first visible 4 and last visible 9, rows 2 and 4
            // average to 3, giving [6, 7]. At the end with 7 items, 6 / 2 * 2 = 6 gives [6].
            val playablePositionList = when {
                layoutManager.findFirstCompletelyVisibleItemPosition() == 0 -> (0 until layoutManager.spanCount).toList()
                layoutManager.findLastCompletelyVisibleItemPosition() == adapter.itemCount - 1 -> ((adapter.itemCount - 1) / layoutManager.spanCount * layoutManager.spanCount until adapter.itemCount).toList()
                else -> (0 until layoutManager.spanCount).map {
                    (((layoutManager.findFirstVisibleItemPosition() / layoutManager.spanCount) + (layoutManager.findLastVisibleItemPosition() / layoutManager.spanCount)) / 2 * layoutManager.spanCount) + it
                }
            }
            // Uses the same rules as the playable list, so both lists always hold the same
            // positions.
            val visiblePositionList = when {
                layoutManager.findFirstCompletelyVisibleItemPosition() == 0 -> (0 until layoutManager.spanCount).toList()
                layoutManager.findLastCompletelyVisibleItemPosition() == adapter.itemCount - 1 -> ((adapter.itemCount - 1) / layoutManager.spanCount * layoutManager.spanCount until adapter.itemCount).toList()
                else -> (0 until layoutManager.spanCount).map {
                    (((layoutManager.findFirstVisibleItemPosition() / layoutManager.spanCount) + (layoutManager.findLastVisibleItemPosition() / layoutManager.spanCount)) / 2 * layoutManager.spanCount) + it
                }
            }

            // Lists are compared by content, so observers are notified only when the row actually
            // changes.
            if (playablePositionLiveData.value != playablePositionList) {
                playablePositionLiveData.value = playablePositionList
            }
            if (visiblePositionLiveData.value != visiblePositionList) {
                visiblePositionLiveData.value = visiblePositionList
            }

        }
    }
    private var itemDecoration: RecyclerView.ItemDecoration? = null
    /**
     * Requests the first page, using the configured size or 10. Nothing is requested while the
     * access key is null.
     */
    override fun submit() {
        if (IxmeRioCommon.accessKey != null) {
            viewModel.shorts(
                count = IxmeRioNetwork.shortsConfig?.sdk?.listApiInitializeCount
                    ?: 10,
                init = true
            )
        }
    }
    init {
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // With no item animator, the full-range rebind after each list submission runs without
        // change animations.
        recyclerView.itemAnimator = null
        recyclerView.addOnScrollListener(findPositionScrollListener)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Stops paging once the current list reaches maxSize; a null maxSize means
                // no limit.
                if ((maxSize ?: Int.MAX_VALUE) <= adapter.currentList.size) return
                // Load the next page when close to the end of the list
                if (adapter.currentList.size - layoutManager.findLastVisibleItemPosition() < 3) {
                    // This runs on every scroll state change. With 20 items and the last visible
                    // position at 18, 20 - 18 = 2 < 3, so another page is requested.
                    viewModel.more(
                        count = IxmeRioNetwork.shortsConfig?.sdk?.listApiPaginationCount
                            ?: 10,
                        loading = true,
                    )
                }
            }
        })
        recyclerView.addItemDecoration(itemDecoration())
        // The observers are tied to the context's lifecycle. Without a LifecycleOwner, nothing is
        // observed, so no list ever reaches the adapter.
        if (context is LifecycleOwner) {
            viewModel.list.observe(context as LifecycleOwner) {
                // Trims the list to maxSize. Once the diff is applied, every item is rebound with
                // a payload so bound cards can refresh in place.
                adapter.submitList(maxSize?.let { size -> it.take(size) } ?: it) {
                    adapter.notifyItemRangeChanged(0, adapter.itemCount, "payload")
                }
            }
            // Only IxmeRioCommonError reaches the handler; any other error is just logged.
            viewModel.error.observe(context as LifecycleOwner) {
                when (it) {
                    is IxmeRioCommonError -> {
                        handler.onError(it)
                    }

                    else -> {
                        errorIxmeRioLog(it.toString())
                    }
                }
            }
            viewModel.loading.observe(context as LifecycleOwner) {
                if (it) {
                    handler.showLoading(context)
                } else {
                    handler.hideLoading()
                }
            }
        } else {
            Log.e("IxmeRioShorts", "You must use a ComponentActivity")
        }
    }

    /**
     * Starts with one column; the spanCount setter changes it later.
     */
    private fun createLayoutManager(context: Context) = GridLayoutManager(
        context,
        1,
    )

    /**
     * Margins depend on both counts. With one requested column on a phone, cards get 32dp on each
     * side. With one requested column on a tablet (two actual), position 0 gets left 32 and right
     * 16, and position 1 gets left 16 and right 32. With several requested columns, outer edges
     * get 16dp, inner edges 4dp and middle columns 10dp each side.
     */
    private fun itemDecoration(): RecyclerView.ItemDecoration {
        return object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                parent.getChildAdapterPosition(view)

                if (realSpanCount == 1) {
                    // The actual count is 1 only on a non-tablet with one requested column.
                    if (spanCount == 1) {
                        outRect.top = 16.toDp(view.context).toInt()
                        outRect.bottom = 16.toDp(view.context).toInt()
                        outRect.left = 32.toDp(view.context).toInt()
                        outRect.right = 32.toDp(view.context).toInt()
                    } else if (parent.getChildAdapterPosition(view) % spanCount == 0) {
                        outRect.top = 16.toDp(view.context).toInt()
                        outRect.bottom = 16.toDp(view.context).toInt()
                        outRect.left = 32.toDp(view.context).toInt()
                        outRect.right = 16.toDp(view.context).toInt()
                    } else if (parent.getChildAdapterPosition(view) % spanCount == spanCount - 1) {
                        outRect.top = 16.toDp(view.context).toInt()
                        outRect.bottom = 16.toDp(view.context).toInt()
                        outRect.left = 16.toDp(view.context).toInt()
                        outRect.right = 32.toDp(view.context).toInt()
                    } else {
                        outRect.top = 16.toDp(view.context).toInt()
                        outRect.bottom = 16.toDp(view.context).toInt()
                        outRect.left = 24.toDp(view.context).toInt()
                        outRect.right = 24.toDp(view.context).toInt()
                    }
                } else {
                    if (parent.getChildAdapterPosition(view) % spanCount == 0) {
                        outRect.top = 16.toDp(view.context).toInt()
                        outRect.bottom = 16.toDp(view.context).toInt()
                        outRect.left = 16.toDp(view.context).toInt()
                        outRect.right = 4.toDp(view.context).toInt()
                    } else if (parent.getChildAdapterPosition(view) % spanCount == spanCount - 1) {
                        outRect.top = 16.toDp(view.context).toInt()
                        outRect.bottom = 16.toDp(view.context).toInt()
                        outRect.left = 4.toDp(view.context).toInt()
                        outRect.right = 16.toDp(view.context).toInt()
                    } else {
                        outRect.top = 16.toDp(view.context).toInt()
                        outRect.bottom = 16.toDp(view.context).toInt()
                        outRect.left = 10.toDp(view.context).toInt()
                        outRect.right = 10.toDp(view.context).toInt()
                    }
                }
            }
        }.also {
            itemDecoration = it
        }
    }

    /**
     * Maps the public card type onto the adapter's view type.
     */
    fun setViewType(type: IxmeRioShortform.CardViewType) {
        when (type) {
            IxmeRioShortform.CardViewType.CARD_TYPE1 -> {
                adapter.setCustomViewType(IxmeRioShortform.ViewType.CARD_TYPE1)
            }
            IxmeRioShortform.CardViewType.CARD_TYPE2 -> {
                adapter.setCustomViewType(IxmeRioShortform.ViewType.CARD_TYPE2)
            }
        }
    }
    /**
     * Snaps scrolling so one item settles in place after a fling; disableSnap detaches it by
     * passing null.
     */
    fun enableSnap() {
        pagerSnapHelper.attachToRecyclerView(recyclerView)
    }
    fun disableSnap() {
        pagerSnapHelper.attachToRecyclerView(null)
    }

    /**
     * Clears both lists first so observers stop at once, then detaches the listener so scrolling
     * cannot republish positions until enablePlayVideos runs.
     */
    override fun disablePlayVideos() {
        playablePositionLiveData.value = listOf()
        visiblePositionLiveData.value = listOf()
        recyclerView.removeOnScrollListener(findPositionScrollListener)
        onViewDetachedFromWindow()
    }

    /**
     * Recomputes positions right away instead of waiting for a scroll; the listener ignores the dx
     * and dy it is given.
     */
    override fun enablePlayVideos() {
        onViewAttachedToWindow()
        findPositionScrollListener.onScrolled(
            recyclerView,
            recyclerView.scrollX,
            recyclerView.scrollY
        )
        recyclerView.addOnScrollListener(findPositionScrollListener)
    }

    override fun scrollToTop(smooth: Boolean) {
        if (smooth) {
            recyclerView.smoothScrollToPosition(0)
        } else {
            // Jumps with offset 0 so item 0's top lines up with the list's top edge.
            layoutManager.scrollToPositionWithOffset(0, 0)
        }
    }
    /**
     * Replaces the built-in spacing with the caller's decoration. The field still holds the
     * removed built-in one, so a later spanCount change adds built-in spacing back alongside the
     * caller's decoration.
     */
    fun addItemDecoration(decor: RecyclerView.ItemDecoration) {
        this.itemDecoration?.let{
            recyclerView.removeItemDecoration(it)
        }
        recyclerView.addItemDecoration(decor)
    }

    /**
     * After a real state restore, the first page is requested again.
     */
    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>?) {
        super.dispatchRestoreInstanceState(container)
        if (container == null) return
        submit()
    }
}
