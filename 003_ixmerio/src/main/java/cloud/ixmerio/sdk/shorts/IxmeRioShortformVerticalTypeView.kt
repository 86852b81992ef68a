/*
 * Shows short-form cards in a vertical grid, loading them through the base view's viewModel and
 * adapter and fetching more as the user nears the end. The init block wires the GridLayoutManager,
 * adapter, two scroll listeners and spacing, then observes the viewModel's list, error and loading
 * LiveData when the context is a LifecycleOwner. submit starts the first load, and scrolling
 * publishes the middle row's positions to playablePositionLiveData and visiblePositionLiveData.
 * setSpanCount and the decoration share realSpanCount, so a tablet gets one extra column while the
 * spacing follows the count that was asked for.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.graphics.Rect
import android.os.Parcelable
import android.util.AttributeSet
import android.util.Log
import android.util.SparseArray
import android.view.View
import androidx.annotation.Keep
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.network.IxmeRioNetwork

@Keep
class IxmeRioShortformVerticalTypeView  @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : IxmeRioShortformBaseTypeView(context, attrs, defStyleAttr, IxmeRioShortform.ViewType.VERTICAL_TYPE1) {
    /**
     * Inflating with this as the root attaches the layout to this view; recyclerView's first
     * access in init triggers it.
     */
    private  val view: View by lazy {
        inflate(context, R.layout.view_short_form_vertical_swipe_ixmerio, this)
    }
    private val recyclerView : RecyclerView by lazy {
        view.findViewById(R.id.recyclerView)
    }

    /**
     * Starts at two columns even on a tablet; only setSpanCount adds the tablet column.
     */
    private val layoutManager: GridLayoutManager by lazy {
       GridLayoutManager(context, 2)
    }

    /* allow custom span count */
    private var realSpanCount: Int = 2
    /**
     * Reports the columns actually in use, which on a tablet is realSpanCount + 1.
     */
    val spanCount : Int
        get() = layoutManager.spanCount

    /**
     * For example, setSpanCount(2) on a tablet gives 3 columns while realSpanCount stays 2. The
     * old decoration is removed before the new one is added so offsets do not stack.
     */
    fun setSpanCount(@androidx.annotation.IntRange(from = 1) spanCount: Int) {
        realSpanCount = spanCount
        layoutManager.spanCount = if (context.isTablet()) spanCount + 1 else spanCount
        itemDecoration?.let { recyclerView.removeItemDecoration(it) }
        recyclerView.addItemDecoration(itemDecoration())
    }

    override fun submit() {
        // Without an access key nothing is requested.
        if (IxmeRioCommon.accessKey != null) {
            // Falls back to 10 items when no config has been loaded.
            val count = IxmeRioNetwork.shortsConfig?.sdk?.listApiInitializeCount ?: 10
            viewModel.shorts(
                initializeCount = count,
                isCoroutine = true
            )
        }

    }

    override fun scrollToTop(smoothScroll: Boolean) {
       if(smoothScroll) {
           recyclerView.smoothScrollToPosition(0)
       } else {
           // Puts item 0 flush with the top edge without animation.
           layoutManager.scrollToPositionWithOffset(0,0)
       }
    }

    /**
     * Card types other than the two listed leave the adapter unchanged.
     */
    fun setViewType(type: IxmeRioShortform.CardViewType) {
        when (type) {
            IxmeRioShortform.CardViewType.CARD_TYPE1 -> {
                adapter.setCustomViewType(IxmeRioShortform.ViewType.VERTICAL_TYPE1)
            }

            IxmeRioShortform.CardViewType.CARD_TYPE2 -> {
                adapter.setCustomViewType(IxmeRioShortform.ViewType.VERTICAL_TYPE2)
            }

            else -> {}
        }
    }

    fun enableSnap(){
        pagerSnapHelper.attachToRecyclerView(recyclerView)
    }

    fun disableSnap(){
        pagerSnapHelper.attachToRecyclerView(null)
    }

    /**
     * Attaching the helper to null detaches it, which is how disableSnap undoes enableSnap.
     */
    private val pagerSnapHelper = LinearSnapHelper()


    /**
     * Empties both position lists and stops their updates until enablePlayVideos runs.
     */
    override fun disablePlayVideos() {
        playablePositionLiveData.value = emptyList()
        visiblePositionLiveData.value = emptyList()
        recyclerView.removeOnScrollListener(findPositionScrollListener)
        onViewDetachedFromWindow()
    }

    override fun enablePlayVideos() {
        onViewAttachedToWindow()
       // Runs the listener once right away so the current positions are published without waiting
       // for a scroll; the dx and dy values are not read.
       findPositionScrollListener.onScrolled(recyclerView,recyclerView.scrollX,recyclerView.scrollY)
        recyclerView.addOnScrollListener(findPositionScrollListener)
    }

    private val findPositionScrollListener = object: RecyclerView.OnScrollListener(){
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // At the top this gives the first row, and at the end it gives the last row. Otherwise
            // it gives the row midway between the first and last visible rows. For example, with 2
            // columns, first visible 4 and last visible 9 (rows 2 and 4), it gives [6, 7]. With 7
            // items and the last one fully visible, 6 / 2 * 2 = 6, so it gives [6].
            val playablePositions = when {
                layoutManager.findFirstCompletelyVisibleItemPosition() == 0 -> (0..< layoutManager.spanCount).toList()
                layoutManager.findLastCompletelyVisibleItemPosition() == adapter.itemCount-1 -> {
                    ((adapter.itemCount-1) / layoutManager.spanCount* layoutManager.spanCount..< adapter.itemCount).toList()
                }
                else -> {
                    (0..< layoutManager.spanCount).map {
                        ((layoutManager.findFirstVisibleItemPosition() / layoutManager.spanCount + layoutManager.findLastVisibleItemPosition() / layoutManager.spanCount) / 2)* layoutManager.spanCount + it
                    }
                }
            }

            // Uses the same rule as playablePositions, so both lists hold the same positions.
            val visibleList = when {
                layoutManager.findFirstCompletelyVisibleItemPosition() == 0 -> (0..< layoutManager.spanCount).toList()
                layoutManager.findLastCompletelyVisibleItemPosition() == adapter.itemCount-1 -> {
                    ((adapter.itemCount-1) / layoutManager.spanCount* layoutManager.spanCount..< adapter.itemCount).toList()
                }
                else -> {
                    (0..< layoutManager.spanCount).map {
                        ((layoutManager.findFirstVisibleItemPosition() / layoutManager.spanCount + layoutManager.findLastVisibleItemPosition() / layoutManager.spanCount) / 2)* layoutManager.spanCount + it
                    }
                }
            }
            // Assigning only on change keeps observers from firing on every scroll frame.
            if(playablePositionLiveData.value != playablePositions){
                playablePositionLiveData.value = playablePositions
            }
            if(visiblePositionLiveData.value != visibleList) {
                visiblePositionLiveData.value = visibleList
            }
        }
    }

    /**
     * Only the decoration made by itemDecoration() is removed; decor itself is not stored in
     * itemDecoration.
     */
    fun addItemDecoration(decor: RecyclerView.ItemDecoration) {
        itemDecoration?.let { recyclerView.removeItemDecoration(it) }
        recyclerView.addItemDecoration(decor)
    }

    /**
     * Declared above init, so this null is set first and init's itemDecoration() call then
     * overwrites it.
     */
    private var itemDecoration: RecyclerView.ItemDecoration? = null

    init {
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = null
        recyclerView.addOnScrollListener(findPositionScrollListener)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Once the list reaches maxSize no more pages are requested; a null maxSize means
                // no limit.
                if ((maxSize ?: Int.MAX_VALUE) <= adapter.currentList.size) {
                    return
                }
                // Runs on every scroll state change. With 20 items and last visible position 18,
                // 20 - 18 = 2 < 3, so the next page is requested.
                if ((adapter.currentList.size) - (layoutManager.findLastVisibleItemPosition()) < 3) {
                    viewModel.more(
                        count = IxmeRioNetwork.shortsConfig?.sdk?.listApiPaginationCount?: 10,
                        isCoroutine = true
                    )
                }

            }
        })
        recyclerView.addItemDecoration(itemDecoration())
        if (context is LifecycleOwner) {
            // The list is trimmed to maxSize. Once the diff is applied, every bound item gets a
            // "payload" change so it rebinds even when DiffUtil sees it as unchanged.
            viewModel.list.observe(context) {
                val max = maxSize
                adapter.submitList(
                    if (max == null) {
                        it
                    } else {
                        it.take(max)
                    }
                ) {
                    adapter.notifyItemRangeChanged(0, adapter.itemCount, "payload")
                }
            }

            // IxmeRioCommonError values go to the handler, and any other error is only logged.
            viewModel.error.observe(context) {
                (it as? IxmeRioCommonError)?.run {
                    handler.onError(this)
                } ?: run {
                    errorIxmeRioLog(it.toString())
                }
            }
            viewModel.loading.observe((context)) { isLoading ->
                isLoading.run {
                    if (this) {
                        handler.showLoading(context)
                    } else {
                        handler.hideLoading()
                    }
                }
            }
        } else {
            // Without a LifecycleOwner context nothing is observed, so the grid never receives
            // items.
            Log.e("IxmeRioShorts","You must use a ComponentActivity")
        }
    }


    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>?) {
        super.dispatchRestoreInstanceState(container)
        // Reloads only when saved state was actually restored.
        container ?: return
        submit()
    }

    /**
     * Every card gets 16 top and bottom. With realSpanCount 1 on a tablet (spanCount 2), column 0
     * gets left 32 and right 16, and column 1 gets left 16 and right 32. With several columns, the
     * outer columns get 16 on the outside and 4 on the inside, and middle columns get 10 on each
     * side. A view with no adapter position (-1) gives a remainder of -1 and lands in the middle
     * branch.
     */
    private fun itemDecoration() = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            val position = parent.getChildAdapterPosition(view)
            if (realSpanCount == 1) {
                if (spanCount == 1) {
                    outRect.top = 16.toDp(view.context).toInt()
                    outRect.bottom = 16.toDp(view.context).toInt()
                    outRect.left = 32.toDp(view.context).toInt()
                    outRect.right = 32.toDp(view.context).toInt()
                } else if (position % spanCount == 0) {
                    outRect.top = 16.toDp(view.context).toInt()
                    outRect.bottom = 16.toDp(view.context).toInt()
                    outRect.left = 32.toDp(view.context).toInt()
                    outRect.right = 16.toDp(view.context).toInt()
                } else if (position % spanCount == spanCount - 1) {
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
                if (position % spanCount == 0) {
                    outRect.top = 16.toDp(view.context).toInt()
                    outRect.bottom = 16.toDp(view.context).toInt()
                    outRect.left = 16.toDp(view.context).toInt()
                    outRect.right = 4.toDp(view.context).toInt()
                } else if (position % spanCount == spanCount - 1) {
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
        // Kept so setSpanCount and addItemDecoration can remove this instance later.
        itemDecoration = it
    }
}
