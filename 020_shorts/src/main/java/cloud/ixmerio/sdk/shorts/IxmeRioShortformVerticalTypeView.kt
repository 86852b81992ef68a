/*
 * Shows a vertical grid of short-form items in a RecyclerView, and takes its adapter, view model,
 * handler and filter fields from IxmeRioShortformBaseTypeView. submit() clears the view and asks
 * the view model for the first page. The list observer hands each result to the adapter, capped at
 * maxCount, and a scroll-state listener asks for further pages near the end. A second scroll
 * listener works out which grid row to publish as the playable and visible positions. Observers
 * are registered only when the context is a LifecycleOwner, and both first-load and paging
 * successes send a COLLECTION_SHOW event.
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
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.extension.toPx
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import com.google.gson.Gson

@Keep
class IxmeRioShortformVerticalTypeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : IxmeRioShortformBaseTypeView(context, attrs, defStyleAttr, IxmeRioShortform.ViewType.VERTICAL_TYPE1) {
    /**
     * Inflates the layout into this view on first access, which happens in init through
     * recyclerView.
     */
    private val view by lazy { View.inflate(context, R.layout.view_short_form_vertical_swipe_ixmerio, this) }
    private val recyclerView: RecyclerView by lazy { view.findViewById(R.id.recyclerView) }
    private val emptyView: View by lazy { view.findViewById(R.id.emptyView) }
    /**
     * Tablets start with three columns and phones with two.
     */
    private val layoutManager by lazy { GridLayoutManager(context, if (context.isTablet()) 3 else 2, RecyclerView.VERTICAL, false) }
    /**
     * The getter returns the layout manager's real column count, which on a tablet is one more
     * than the value set: setting 2 on a tablet gives 3, and 3 is read back. The setter swaps in a
     * new decoration so the insets follow the new count.
     */
    var spanCount: Int
        get() = layoutManager.spanCount
        set(@androidx.annotation.IntRange(from = 1) value) {
            realSpanCount = value
            layoutManager.spanCount = if (context.isTablet()) value + 1 else value
            itemDecoration?.let {
                recyclerView.removeItemDecoration(it)
            }
            recyclerView.addItemDecoration(itemDecoration())
        }
    /**
     * Holds the count as requested, before the tablet adjustment; the decoration's branches read
     * it.
     */
    private var realSpanCount = 2

    /**
     * Snapping is off until enableSnap() attaches this helper.
     */
    private val pagerSnapHelper = LinearSnapHelper()
    // Picks the row at the top or bottom edge of the list, otherwise the row in the middle of the visible range.
    private val findPositionScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Edge rows are taken whole, or partial for the last row. Otherwise the middle row is
            // used: with span 2, first visible 4 and last visible 9, rows 2 and 4 average to 3,
            // giving [6, 7]. With 7 items and span 2 at the bottom, 6/2*2 = 6 gives [6].
            val firstVisible = if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                (0 until layoutManager.spanCount).toList()
            } else if (layoutManager.findLastCompletelyVisibleItemPosition() == adapter.itemCount - 1) {
                ((adapter.itemCount - 1) / layoutManager.spanCount * layoutManager.spanCount until adapter.itemCount).toList()
            } else {
                (0 until layoutManager.spanCount).map {
                    it + ((layoutManager.findFirstVisibleItemPosition() / layoutManager.spanCount + layoutManager.findLastVisibleItemPosition() / layoutManager.spanCount) / 2) * layoutManager.spanCount
                }
            }
            // Uses the same rule as above, so both live data receive the same list.
            val currentPosition = if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                (0 until layoutManager.spanCount).toList()
            } else if (layoutManager.findLastCompletelyVisibleItemPosition() == adapter.itemCount - 1) {
                ((adapter.itemCount - 1) / layoutManager.spanCount * layoutManager.spanCount until adapter.itemCount).toList()
            } else {
                (0 until layoutManager.spanCount).map {
                    it + ((layoutManager.findFirstVisibleItemPosition() / layoutManager.spanCount + layoutManager.findLastVisibleItemPosition() / layoutManager.spanCount) / 2) * layoutManager.spanCount
                }
            }
            // Assigning only on change keeps observers from firing on every scrolled pixel; List
            // equality compares contents.
            if (playablePositionLiveData.value != firstVisible) {
                playablePositionLiveData.value = firstVisible
            }
            if (visiblePositionLiveData.value != currentPosition) {
                visiblePositionLiveData.value = currentPosition
            }
        }
    }
    /**
     * The decoration currently on the list, kept so it can be removed before another is added.
     */
    private var itemDecoration: RecyclerView.ItemDecoration? = null
    /**
     * Created once per view instance and sent with every event trace from this view.
     */
    private val ixmerioSessionId: String = IxmeRioCommon.makeIxmerioSeesionId()

    /**
     * Builds a fresh decoration and records it in itemDecoration; the caller still has to add it
     * to the list. Every cell gets 8dp at top and bottom, and its side insets depend on its
     * column.
     */
    private fun itemDecoration(): RecyclerView.ItemDecoration {
        return object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                // A view being removed can report -1, and -1 % spanCount is -1 in Kotlin, so it
                // matches neither edge column and gets the middle insets.
                val position = parent.getChildAdapterPosition(view)
                val context = view.context
                // realSpanCount 1 means one column on a phone or two on a tablet, each with its
                // own insets.
                if(realSpanCount== 1){
                    // A single column gets 16dp on both sides.
                    if(spanCount == 1){
                        outRect.top = 8.toPx(context).toInt()
                        outRect.bottom = 8.toPx(context).toInt()
                        outRect.left = 16.toPx(context).toInt()
                        outRect.right = 16.toPx(context).toInt()
                    }else if((position  % spanCount) == 0) {//첫번째아이템
                        outRect.top = 8.toPx(context).toInt()
                        outRect.bottom = 8.toPx(context).toInt()
                        outRect.left = 16.toPx(context).toInt()
                        outRect.right = 6.toPx(context).toInt()
                    } else if ((position  % spanCount) == (spanCount - 1)) { // 마지막아이템
                        outRect.top = 8.toPx(context).toInt()
                        outRect.bottom = 8.toPx(context).toInt()
                        outRect.left = 11.toPx(context).toInt()
                        outRect.right = 11.toPx(context).toInt()
                    } else {
                        outRect.top = 8.toPx(context).toInt()
                        outRect.bottom = 8.toPx(context).toInt()
                        outRect.left = 5.toPx(context).toInt()
                        outRect.right = 16.toPx(context).toInt()
                    }
                }else{
                    // For example, with spanCount 3, position 5 gives 5 % 3 = 2, the last column,
                    // so it gets left 4dp and right 16dp.
                    if ((position % spanCount) == 0) {//첫번째아이템
                        outRect.top = 8.toPx(context).toInt()
                        outRect.bottom = 8.toPx(context).toInt()
                        outRect.left = 16.toPx(context).toInt()
                        outRect.right = 4.toPx(context).toInt()
                    } else if ((position % spanCount) == (spanCount - 1) ) { // 마지막아이템
                        outRect.top = 8.toPx(context).toInt()
                        outRect.bottom = 8.toPx(context).toInt()
                        outRect.left = 4.toPx(context).toInt()
                        outRect.right = 16.toPx(context).toInt()
                    } else {
                        outRect.top = 8.toPx(context).toInt()
                        outRect.bottom = 8.toPx(context).toInt()
                        outRect.left = 10.toPx(context).toInt()
                        outRect.right = 10.toPx(context).toInt()
                    }
                }
            }
        }.apply { itemDecoration = this }
    }

    init {
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // With no item animator, the full-range payload refresh in the list observer runs without
        // change animations.
        recyclerView.itemAnimator = null
        recyclerView.addOnScrollListener(findPositionScrollListener)

        // Loads the next page when fewer than three items remain after the last visible one.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // Paging is checked only when the scroll state changes, not on every scroll
                // offset.
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Paging stops once the shown list reaches maxCount; a null maxCount never
                    // stops it.
                    if ((maxCount ?: Int.MAX_VALUE) <= adapter.currentList.size) return
                    // For example, with 20 items and the last visible at 18, 20 - 18 = 2 is below
                    // 3, so another page is requested.
                    if (adapter.currentList.size - layoutManager.findLastVisibleItemPosition() < 3) {

                        // The page size comes from the SDK config or falls back to 10.
                        viewModel.more(
                            count = IxmeRioNetwork.shortsConfig?.sdk?.listApiPaginationCount ?: 10,
                            finite = true
                        )
                    }
                }
            })
        // Adds the starting decoration for the default span count.
        recyclerView.addItemDecoration(itemDecoration())
        // Without a LifecycleOwner context no observers exist, so the list never shows; only an
        // error is logged.
        if (context is LifecycleOwner) {
            viewModel.list.observe(context as LifecycleOwner) {
                // The completion block runs after the adapter has committed the new list.
                adapter.submitList((maxCount?.let { max -> it.take(max) } ?: it)) {
                    // Rebinds every row with a "payload" payload so holders can update in place
                    // instead of fully rebinding.
                    adapter.notifyItemRangeChanged(0, adapter.itemCount, "payload")
                    // Jumps to the top only while moreSuccess holds no value, so appended pages do
                    // not reset the scroll position.
                    if(viewModel.moreSuccess.value==null){
                        layoutManager.scrollToPositionWithOffset(0,0)
                    }
                    // INVISIBLE keeps the empty view's layout space while the list has items.
                    emptyView.visibility =   if(adapter.currentList.isNotEmpty()) View.INVISIBLE else View.VISIBLE
                }
            }
            viewModel.error.observe(context as LifecycleOwner) {
                // Only IxmeRioCommonError values reach the handler; any other error is just
                // logged.
                if(it is IxmeRioCommonError) {
                    handler?.onError(context, it)
                } else {
                    errorIxmeRioLog(it.toString())
                }
            }
            viewModel.loading.observe(context as LifecycleOwner) {
            }
            // Reports the shown collection to the handler and to the event trace. The values carry
            // the ids of the shorts in this response and the collection filters as JSON, and
            // listOfNotNull drops a null viewTypeToString.
            viewModel.initializeSuccess.observe(context as LifecycleOwner) {

                handler?.onEvent(context, null, "COLLECTION_SHOW", IxmeRioShortformMessageTemplateInNative("VERTICAL").toMap())
                viewModel.sendEventTrace(
                    srn = it.srn,
                    eventName = "COLLECTION_SHOW",
                    eventType = "VIEW",
                    eventCategory = "COLLECTION",
                    ixmerioSessionId = ixmerioSessionId,
                    values = listOfNotNull("VERTICAL",viewTypeToString,Gson().toJson(it.shortsList?.mapNotNull { it.shortsId }), Gson().toJson(IxmeRioShortformCollectionData(shortsCollectionId = shortsCollectionId, tags = hashTags, tagSearchOperator = tagSearchOperator, brands = brands, skus = skus, shuffle = viewModel.shuffle)))
                )
            }
            // Sends the same event for every further page, with that page's ids.
            viewModel.moreSuccess.observe(context as LifecycleOwner) {
                handler?.onEvent(context, null, "COLLECTION_SHOW", IxmeRioShortformMessageTemplateInNative("VERTICAL").toMap())
                viewModel.sendEventTrace(
                    srn = it.srn,
                    eventName = "COLLECTION_SHOW",
                    eventType = "VIEW",
                    eventCategory = "COLLECTION",
                    ixmerioSessionId = ixmerioSessionId,
                    values = listOfNotNull("VERTICAL",viewTypeToString,Gson().toJson(it.shortsList?.mapNotNull { it.shortsId }), Gson().toJson(IxmeRioShortformCollectionData(shortsCollectionId = shortsCollectionId, tags = hashTags, tagSearchOperator = tagSearchOperator, brands = brands, skus = skus, shuffle = viewModel.shuffle)))
                )
            }
        }else{
            Log.e("IxmeRioShortform", IxmeRioCommonErrorData.REQUIRED_COMPONENT_ACTIVITY.toString())
        }
    }

    /**
     * Without an access key nothing is cleared or loaded. The first request uses the config's
     * initial count or 10, and passes finite as null where paging passes true.
     */
    override fun submit() {
        IxmeRioCommon.getAccessKey() ?: return
        clear()
        viewModel.shorts(
            shortsCollectionId = shortsCollectionId,
            count = IxmeRioNetwork.shortsConfig?.sdk?.listApiInitializeCount ?: 10,
            shortsId = null,
            detailInfo = true,
            finite = null,
            hashTags = hashTags,
            tagSearchOperator = tagSearchOperator,
            brands = brands,
            skus = skus
        )
    }

    override fun scrollToTop(isSmooth: Boolean) {
        if (isSmooth) {
            recyclerView.smoothScrollToPosition(0)
        } else {
            // Jumps with no animation, aligning item 0 with the top edge.
            layoutManager.scrollToPositionWithOffset(0, 0)
        }
    }

    override fun setScrollEnabled(isEnabled: Boolean) {
        // Suppressing layout also stops scrolling until it is enabled again.
        recyclerView.suppressLayout(!isEnabled)
    }

    /**
     * Card types with no matching branch leave the adapter's view type unchanged.
     */
    fun setViewType(type: IxmeRioShortform.CardViewType) {
        when(type) {
            IxmeRioShortform.CardViewType.CARD_TYPE0 -> adapter.customViewType = (IxmeRioShortform.ViewType.VERTICAL_TYPE0)
            IxmeRioShortform.CardViewType.CARD_TYPE1 -> adapter.customViewType = (IxmeRioShortform.ViewType.VERTICAL_TYPE1)
            IxmeRioShortform.CardViewType.CARD_TYPE2 -> adapter.customViewType = (IxmeRioShortform.ViewType.VERTICAL_TYPE2)
            else -> {}
        }
    }

    fun enableSnap() {
        pagerSnapHelper.attachToRecyclerView(recyclerView)
    }

    fun disableSnap() {
        pagerSnapHelper.attachToRecyclerView(null)
    }

    /**
     * Removing the position listener stops playable and visible positions from updating while
     * videos are disabled.
     */
    override fun disablePlayVideos() {
        clear()
        recyclerView.removeOnScrollListener(findPositionScrollListener)
        onViewDetachedFromWindow()
    }

    override fun enablePlayVideos() {
        clear()
        onViewAttachedToWindow()
        // Runs the listener once so the current row is published before any scroll happens.
        findPositionScrollListener.onScrolled(recyclerView, recyclerView.scrollX, recyclerView.scrollY)
        // Removing before adding keeps the listener from being registered twice.
        recyclerView.removeOnScrollListener(findPositionScrollListener)
        recyclerView.addOnScrollListener(findPositionScrollListener)
    }

    /**
     * Replaces the tracked decoration; a later spanCount change swaps this one out for the
     * built-in decoration again.
     */
    fun addItemDecoration(decor: RecyclerView.ItemDecoration) {
        itemDecoration?.let {
            recyclerView.removeItemDecoration(it)
        }
        itemDecoration = decor
        recyclerView.addItemDecoration(decor)
    }
    /**
     * Reloads the list only when there was saved state to restore.
     */
    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>?) {
        super.dispatchRestoreInstanceState(container)
        container ?: return
        submit()
    }

}
