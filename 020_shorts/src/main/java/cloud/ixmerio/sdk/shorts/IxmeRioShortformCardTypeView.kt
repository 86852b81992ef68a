/*
 * Shows a grid of short-form video cards that fetches its data page by page and reports which rows
 * are currently playable and visible. The view model's list is observed, cut to maxCount and
 * handed to the adapter. Scrolling near the end asks the view model for more items, and each
 * scroll recomputes the playable row for the shared position LiveData. The list observers, error
 * reporting and event tracing are wired up only when the hosting context is a LifecycleOwner.
 * submit() starts a fresh load. spanCount, the item decoration and snapping can be changed at
 * runtime, and each change rebuilds the layout around the same RecyclerView.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.graphics.Rect
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import androidx.annotation.IntRange
import androidx.annotation.Keep
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.extension.toPx
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import com.google.gson.Gson

@Keep
class IxmeRioShortformCardTypeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : IxmeRioShortformBaseTypeView(
    context,
    attrs,
    defStyleAttr,
    IxmeRioShortform.ViewType.CARD_TYPE1
){
    /**
     * Inflating with this as the root attaches the layout to the view itself, so the child lookups
     * below search inside it.
     */
    private val view: View by lazy {
        View.inflate(context, R.layout.view_short_form_card_swipe_ixmerio, this)
    }

    private val recyclerView: RecyclerView by lazy {
        view.findViewById(R.id.recyclerView)
    }

    private val emptyView: View by lazy {
        view.findViewById(R.id.emptyView)
    }

    /**
     * Starts at 2 columns on tablets and 1 elsewhere, while realSpanCount stays 1, so the first
     * decoration pass on a tablet takes the single-column padding branch.
     */
    private val layoutManager: GridLayoutManager by lazy {
        GridLayoutManager(context, if (context.isTablet()) 2 else 1, RecyclerView.VERTICAL, false)
    }
    /**
     * The column count the caller asked for, before the tablet extra column is added; the
     * decoration uses it to choose its padding scheme.
     */
    private var realSpanCount = 1
    private val pagerSnapHelper = PagerSnapHelper()

    /**
     * Picks one row of positions: the first row at the top, the last row at the bottom, and
     * otherwise the middle visible row; the dx and dy arguments are ignored.
     */
    private val findPositionScrollListener = object : RecyclerView.OnScrollListener(){
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Middle-row example with spanCount 2, first visible 3 and last visible 8: rows 1 and
            // 4 average to row 2, giving positions [4, 5]. Bottom example with 7 items and
            // spanCount 2: (6/2)*2 = 6, giving [6].
            val playablePositions = if(layoutManager.findFirstCompletelyVisibleItemPosition() == 0) (0 until layoutManager.spanCount).toList()
            else if(layoutManager.findLastCompletelyVisibleItemPosition() == adapter.itemCount-1) (((adapter.itemCount-1)/layoutManager.spanCount)*layoutManager.spanCount until adapter.itemCount).toList()
            else (0 until layoutManager.spanCount).map {
                ((layoutManager.findFirstVisibleItemPosition() / layoutManager.spanCount + layoutManager.findLastVisibleItemPosition() / layoutManager.spanCount)/2) * layoutManager.spanCount + it
            }
            // Computed exactly like playablePositions, so both lists always hold the same
            // positions.
            val visiblePositions = if(layoutManager.findFirstCompletelyVisibleItemPosition() == 0) (0 until layoutManager.spanCount).toList()
            else if(layoutManager.findLastCompletelyVisibleItemPosition() == adapter.itemCount-1) (((adapter.itemCount-1)/layoutManager.spanCount)*layoutManager.spanCount until adapter.itemCount).toList()
            else (0 until layoutManager.spanCount).map {
                ((layoutManager.findFirstVisibleItemPosition() / layoutManager.spanCount + layoutManager.findLastVisibleItemPosition() / layoutManager.spanCount)/2) * layoutManager.spanCount + it
            }
            // Lists compare by content, so observers are notified only when the row actually
            // changes, not on every scroll pixel.
            if(playablePositionLiveData.value != playablePositions) playablePositionLiveData.value = playablePositions
            if(visiblePositionLiveData.value != visiblePositions) visiblePositionLiveData.value = visiblePositions
        }
    }
    private var itemDecoration: RecyclerView.ItemDecoration? = null
    /**
     * Created once per view instance and attached to every event trace this view sends.
     */
    private val ixmerioSessionId = IxmeRioCommon.makeIxmerioSeesionId()

    init {
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // With no item animator, the full-range change notification after each submit redraws
        // items without change animations.
        recyclerView.itemAnimator = null
        recyclerView.addOnScrollListener(findPositionScrollListener)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Paging stops once maxCount items are shown. A null maxCount never stops it.
                if((maxCount ?: Int.MAX_VALUE) <= adapter.currentList.size) return
                // Load the next page once fewer than 3 items remain past the last visible one
                if (adapter.currentList.size - layoutManager.findLastVisibleItemPosition() < 3) {
                    // Falls back to 10 items per page when no shorts config has been loaded.
                    val listApiPaginationCount =  IxmeRioNetwork.shortsConfig?.sdk?.listApiPaginationCount ?: 10
                    viewModel.more(count = listApiPaginationCount, finite = true)
                }
            }
        })
        // Also stores the new decoration in itemDecoration, so the spanCount setter can remove it
        // later.
        recyclerView.addItemDecoration(itemDecoration())
        // Without a LifecycleOwner context nothing is observed, so the list never fills and only
        // an error is logged.
        if (context is LifecycleOwner) {
            viewModel.list.observe(context) {
                var exposeList = it
                maxCount?.let { maxCount ->
                    exposeList = it.take(maxCount)
                }
                // The callback runs after the diff is applied, so currentList and itemCount
                // already reflect the new list.
                adapter.submitList(exposeList){
                    // Rebinds every item with a payload so bound holders refresh in place even
                    // when the diff found them unchanged.
                    adapter.notifyItemRangeChanged(0, adapter.itemCount , "payload")
                    // While moreSuccess holds no value, a new list jumps to the top. Once a page
                    // has been appended it holds a value, and the scroll position is kept.
                    if(viewModel.moreSuccess.value == null){
                        layoutManager.scrollToPositionWithOffset(0,0)
                    }
                    // INVISIBLE rather than GONE keeps the empty view's layout space.
                    emptyView.visibility = if(adapter.currentList.isEmpty()) View.VISIBLE else View.INVISIBLE
                }
            }
            viewModel.error.observe(context) {
                // Only IxmeRioCommonError values reach the handler; any other error value is just
                // logged as text.
                val error = it as? IxmeRioCommonError
                if (error != null) {
                    handler.onError(context, error)
                }else{
                    errorIxmeRioLog(it.toString())
                }
            }
            viewModel.loading.observe(context) {

            }
            // Sends the same COLLECTION_SHOW event and trace as the moreSuccess observer below,
            // both for the first load and for each appended page.
            viewModel.initializeSuccess.observe(context){
                handler.onEvent(context,null, "COLLECTION_SHOW",
                    IxmeRioShortformMessageTemplateInNative(template = "CARD").toMap())
                viewModel.sendEventTrace(
                    srn = it.srn,
                    eventName = "COLLECTION_SHOW",
                    eventType = "VIEW",
                    eventCategory = "COLLECTION",
                    ixmerioSessionId = ixmerioSessionId,
                    values = listOfNotNull("CARD", viewTypeToString, Gson().toJson(it.shortsList?.mapNotNull { shorts -> shorts.shortsId }), Gson().toJson(
                        IxmeRioShortformCollectionData(
                            shortsCollectionId = shortsCollectionId,
                            tags = hashTags,
                            tagSearchOperator = tagSearchOperator,
                            brands = brands,
                            skus = skus,
                            shuffle = viewModel.shuffle,
                        )
                    ))
                )
            }
            viewModel.moreSuccess.observe(context){
                handler.onEvent(context,null, "COLLECTION_SHOW",
                    IxmeRioShortformMessageTemplateInNative(template = "CARD").toMap())
                viewModel.sendEventTrace(
                    srn = it.srn,
                    eventName = "COLLECTION_SHOW",
                    eventType = "VIEW",
                    eventCategory = "COLLECTION",
                    ixmerioSessionId = ixmerioSessionId,
                    values = listOfNotNull("CARD", viewTypeToString, Gson().toJson(it.shortsList?.mapNotNull { shorts -> shorts.shortsId }), Gson().toJson(
                        IxmeRioShortformCollectionData(
                            shortsCollectionId = shortsCollectionId,
                            tags = hashTags,
                            tagSearchOperator = tagSearchOperator,
                            brands = brands,
                            skus = skus,
                            shuffle = viewModel.shuffle,
                        )
                    ))
                )
            }
        } else {
            android.util.Log.e("IxmeRioShortform", IxmeRioCommonErrorData.REQUIRED_COMPONENT_ACTIVITY.toString())
        }
    }

    /**
     * Reads the layout manager's count, which includes the tablet extra column. Setting 2 on a
     * tablet gives 3 columns while realSpanCount keeps 2.
     */
    var spanCount : Int
        get() = layoutManager.spanCount
        set(@IntRange(from = 1) value) {
            realSpanCount = value
            // Tablets show one extra column
            layoutManager.spanCount = if (context.isTablet()) value + 1 else value
            // Padding depends on both counts, so the old decoration is replaced; this also
            // discards one set through addItemDecoration.
            itemDecoration?.let { recyclerView.removeItemDecoration(it) }
            recyclerView.addItemDecoration(itemDecoration())
        }

    /**
     * Does nothing without an access key. Otherwise clear() runs first so the new request starts
     * from an empty state.
     */
    override fun submit(){
        if(IxmeRioCommon.getAccessKey()!=null) {
            clear()
            // Falls back to 10 initial items when no shorts config has been loaded.
            val listApiInitializeCount =  IxmeRioNetwork.shortsConfig?.sdk?.listApiInitializeCount ?: 10
            viewModel.shorts(
                shortsCollectionId = shortsCollectionId,
                count = listApiInitializeCount,
                shortsId = null,
                detailInfo = true,
                finite = null,
                hashTags = hashTags,
                tagSearchOperator = tagSearchOperator,
                brands = brands,
                skus = skus
            )
        }
    }

    /**
     * Only changes the adapter's view type; already bound items keep their old layout until they
     * are rebound.
     */
    fun setViewType(type: IxmeRioShortform.CardViewType) {
        when(type){
            IxmeRioShortform.CardViewType.CARD_TYPE0 -> adapter.customViewType = (IxmeRioShortform.ViewType.CARD_TYPE0)
            IxmeRioShortform.CardViewType.CARD_TYPE1 -> adapter.customViewType = (IxmeRioShortform.ViewType.CARD_TYPE1)
            IxmeRioShortform.CardViewType.CARD_TYPE2 -> adapter.customViewType = (IxmeRioShortform.ViewType.CARD_TYPE2)
        }
    }
    fun setVisibleDescription(visible : Boolean){
        visibleDescriptionLiveData.value = visible
    }

    /**
     * Snaps scrolling so that one item settles in place after a fling.
     */
    fun enableSnap(){
        pagerSnapHelper.attachToRecyclerView(recyclerView)
    }
    fun disableSnap(){
        // Passing null detaches the snap helper, so scrolling stops settling on item boundaries.
        pagerSnapHelper.attachToRecyclerView(null)
    }


    /**
     * Removing the listener freezes the playable and visible position LiveData at their last
     * values.
     */
    override fun disablePlayVideos() {
        clear()
        recyclerView.removeOnScrollListener(findPositionScrollListener)
        onViewDetachedFromWindow()
    }

    override fun enablePlayVideos() {
        clear()
        onViewAttachedToWindow()
        // Publishes the positions for the current scroll right away instead of waiting for the
        // next scroll event.
        findPositionScrollListener.onScrolled(recyclerView, recyclerView.scrollX, recyclerView.scrollY)
        // Removing before adding keeps the listener registered only once, even if play was never
        // disabled.
        recyclerView.removeOnScrollListener(findPositionScrollListener)
        recyclerView.addOnScrollListener(findPositionScrollListener)
    }

    override fun scrollToTop(isSmooth: Boolean) {
        if(isSmooth){
            recyclerView.smoothScrollToPosition(0)
        }else{
            layoutManager.scrollToPositionWithOffset(0,0)
        }
    }

    override fun setScrollEnabled(isEnabled: Boolean) {
        // Suppressing layout blocks scrolling as well as layout passes until it is lifted.
        recyclerView.suppressLayout(!isEnabled)
    }
    /**
     * Replaces only the one decoration this view tracks; the default one added in init is dropped
     * the same way.
     */
    fun addItemDecoration(decor: RecyclerView.ItemDecoration) {
        itemDecoration?.let{ recyclerView.removeItemDecoration(it) }
        itemDecoration = decor
        recyclerView.addItemDecoration(decor)
    }
    /**
     * Returns a new decoration and records it in itemDecoration as a side effect.
     */
    private fun itemDecoration() : RecyclerView.ItemDecoration{
        return object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                val context = view.context
                // Each branch sets the left padding and returns the right padding in the same
                // units, converted with toPx below. Top and bottom are always 16.
                val right = if(realSpanCount == 1){
                    // Single column: 32 on both sides.
                    if(spanCount == 1){
                        outRect.top = 16.toPx(context).toInt()
                        outRect.bottom = 16.toPx(context).toInt()
                        outRect.left = 32.toPx(context).toInt()
                        32
                    }else if(parent.getChildAdapterPosition(view) % spanCount == 0){
                        outRect.top = 16.toPx(context).toInt()
                        outRect.bottom = 16.toPx(context).toInt()
                        outRect.left = 32.toPx(context).toInt()
                        16
                    }else if(parent.getChildAdapterPosition(view) % spanCount == spanCount - 1){
                        outRect.top = 16.toPx(context).toInt()
                        outRect.bottom = 16.toPx(context).toInt()
                        outRect.left = 16.toPx(context).toInt()
                        32
                    }else{
                        outRect.top = 16.toPx(context).toInt()
                        outRect.bottom = 16.toPx(context).toInt()
                        outRect.left = 24.toPx(context).toInt()
                        24
                    }
                }else{
                    // Caller chose more than one column: edge columns get 16 outside and 4 inside,
                    // and middle columns get 10 on each side.
                    if(parent.getChildAdapterPosition(view) % spanCount == 0){
                        outRect.top = 16.toPx(context).toInt()
                        outRect.bottom = 16.toPx(context).toInt()
                        outRect.left = 16.toPx(context).toInt()
                        4
                    }else if(parent.getChildAdapterPosition(view) % spanCount == spanCount - 1){
                        outRect.top = 16.toPx(context).toInt()
                        outRect.bottom = 16.toPx(context).toInt()
                        outRect.left = 4.toPx(context).toInt()
                        16
                    }else{
                        outRect.top = 16.toPx(context).toInt()
                        outRect.bottom = 16.toPx(context).toInt()
                        outRect.left = 10.toPx(context).toInt()
                        10
                    }
                }
                outRect.right = right.toPx(context).toInt()
            }
        }.also {
            itemDecoration = it
        }
    }

    /**
     * After state is restored the data is fetched again; when there is no saved container, no load
     * is started.
     */
    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>?) {
        super.dispatchRestoreInstanceState(container)
        container ?: return
        submit()
    }

}
