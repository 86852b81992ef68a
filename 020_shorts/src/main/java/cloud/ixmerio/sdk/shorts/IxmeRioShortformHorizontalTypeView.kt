/*
 * Shows short-form items in a horizontally scrolling RecyclerView and works out which of them may
 * play. submit() asks the view model for the first page. The list observer in init trims that list
 * to maxCount and hands it to the adapter, and scroll-state changes near the end ask for more
 * pages. After every scroll, a listener picks playable positions from playableType and the snap
 * flag, then writes them to the two position LiveData fields. An optional snap helper lines up the
 * item nearest the start. Layout-manager state is saved and restored per bound data key in a map
 * shared through IxmeRioShortform.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.graphics.Rect
import android.os.Parcelable
import android.util.AttributeSet
import android.util.Log
import android.util.SparseArray
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller
import androidx.annotation.Keep
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.toPx
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionResponse
import com.google.gson.Gson
import kotlin.math.abs

/**
 * Horizontal carousel that passes HORIZONTAL_TYPE1 to the base view. Its observers are registered
 * in init, which needs the context to be a LifecycleOwner.
 */
@Keep
class IxmeRioShortformHorizontalTypeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : IxmeRioShortformBaseTypeView(
    context,
    attrs,
    defStyleAttr,
    type = IxmeRioShortform.ViewType.HORIZONTAL_TYPE1
) {
    /**
     * Inflating attaches the layout to this view. The first access to recyclerView in init
     * triggers it, so the child lookups below always find an inflated layout.
     */
    private val view by lazy {
        inflate(context, R.layout.view_short_form_horizontal_swipe_ixmerio, this)
    }
    private val recyclerView by lazy {
        view.findViewById<RecyclerView>(R.id.recyclerView)
    }
    private val emptyView by lazy {
        view.findViewById<View>(R.id.emptyView)
    }
    /**
     * Declared before init, so it is already set when init hands it to the RecyclerView. The
     * scroll listener also reads it on every scroll.
     */
    private val layoutManager =
        LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    private var itemDecoration: RecyclerView.ItemDecoration? = null

    // Snaps the item nearest to the start edge, keeping a 16dp inset from it.
    private val pagerSnapHelper = object : LinearSnapHelper() {

        // Set on the first fling that has a helper, to half the padded width, and kept after that.
        private var maxScrollDistance: Int = 0
        private var scroller: Scroller? = null
        private var helper: OrientationHelper? = null

        // Decorated start minus the padding edge minus 16dp. For example, a start of 120px, a
        // padding edge of 0 and 16dp at density 2 (32px) give 88px, which leaves the item 32px
        // from the edge.
        private fun distanceToStart(targetView: View, helper: OrientationHelper?): Int {
            return (helper?.getDecoratedStart(targetView) ?: 0) - (helper?.startAfterPadding
                ?: 0) - 16.toPx(targetView.context).toInt()
        }

        private fun findFirstView(
            layoutManager: RecyclerView.LayoutManager?,
            helper: OrientationHelper?
        ): View? {
            if (layoutManager == null) return null
            val childCount = layoutManager.childCount
            if (childCount == 0) return null

            var closestChild: View? = null
            var closestDistance = Int.MAX_VALUE
            // The start padding edge. The child whose decorated start is
            // nearest to it wins, and ties keep the earlier child.
            val startEdge: Int = helper?.startAfterPadding ?: 0
            for (i in 0 until childCount) {
                // A null child or a null helper ends the scan. With no helper the loop stops on
                // its first pass and returns null.
                val child = layoutManager.getChildAt(i) ?: break
                val childStart = helper?.getDecoratedStart(child) ?: break;
                // abs lets a child that has partly scrolled off the left compete. Against an edge
                // at 0, a child at -40 beats one at 300.
                val distanceToStart = abs(childStart - startEdge)

                if (distanceToStart < closestDistance) {
                    closestDistance = distanceToStart
                    closestChild = child
                }
            }

            return closestChild
        }

        // The helper is created once from the first layout manager passed in and cached for all
        // later calls.
        private fun getHorizontalHelper(layoutManager: RecyclerView.LayoutManager?): OrientationHelper? {
            return helper ?: OrientationHelper.createHorizontalHelper(layoutManager)
                ?.also { helper = it }
        }

        // Attaching makes a new Scroller with a decelerating curve. Detaching with null drops it,
        // so a later fling computes a zero distance.
        override fun attachToRecyclerView(recyclerView: RecyclerView?) {
            scroller =
                if (recyclerView != null) Scroller(context, DecelerateInterpolator()) else null
            super.attachToRecyclerView(recyclerView)
        }

        // Picks the snap target for the base class and, through getHorizontalHelper, also caches
        // the helper that calculateScrollDistance needs.
        override fun findSnapView(layoutManager: RecyclerView.LayoutManager?): View? {
            return findFirstView(layoutManager, getHorizontalHelper(layoutManager))
        }

        // Only the x distance is set; y stays 0 because the list scrolls horizontally.
        override fun calculateDistanceToFinalSnap(
            layoutManager: RecyclerView.LayoutManager,
            targetView: View
        ): IntArray {
            val out = IntArray(2)
            out[0] = distanceToStart(targetView, getHorizontalHelper(layoutManager))
            return out
        }

        // Limits a fling to half of the visible width.
        override fun calculateScrollDistance(velocityX: Int, velocityY: Int): IntArray {
            // The base calculation is used until findSnapView or calculateDistanceToFinalSnap has
            // cached the helper.
            val helper = this.helper
            if (helper == null) return super.calculateScrollDistance(velocityX, velocityY)

            if (maxScrollDistance == 0) {
                maxScrollDistance = (helper.endAfterPadding - helper.startAfterPadding) / 2
            }

            // The fling starts at 0 and is clamped to plus or minus maxScrollDistance, with y
            // fixed at 0. On a 1080px wide list with no padding the limit is 540, so a fling that
            // would travel 2000px ends at 540.
            scroller?.fling(0, 0, velocityX, velocityY, -maxScrollDistance, maxScrollDistance, 0, 0)
            return intArrayOf(scroller?.finalX ?: 0, scroller?.finalY ?: 0)
        }
    }
    /**
     * Created once per view and sent with each COLLECTION_SHOW trace from this view.
     */
    private val ixmerioSessionId = IxmeRioCommon.makeIxmerioSeesionId()
    private var isSnap: Boolean = false
    private var playableType: IxmeRioShortform.PlayableType =
        IxmeRioShortform.PlayableType.FIRST

    // Publishes the positions that may play and are visible after each scroll.
    private val findPositionScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // The first fully visible item is used in three cases: the list is at its start, the
            // mode is FIRST, or the mode is CENTER with snapping on. Otherwise, if the last item
            // is fully visible, it is used. Otherwise the midpoint of the visible range is used,
            // so items 3 to 6 visible give (3+6)/2 = 4.
            val position = if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0 ||
                playableType == IxmeRioShortform.PlayableType.FIRST
                || (playableType == IxmeRioShortform.PlayableType.CENTER && isSnap)
            ) {
                layoutManager.findFirstCompletelyVisibleItemPosition()
            } else if (layoutManager.findLastCompletelyVisibleItemPosition() == adapter.itemCount - 1) {
                layoutManager.findLastCompletelyVisibleItemPosition()
            } else {
                (layoutManager.findFirstVisibleItemPosition() + layoutManager.findLastVisibleItemPosition()) / 2
            }


            // In ALL mode the whole visible range plays, except for edge items that are mostly off
            // screen.
            val playablePosition = if (playableType == IxmeRioShortform.PlayableType.ALL) {
                val firstItemRect = layoutManager.findViewByPosition(
                    layoutManager.findFirstVisibleItemPosition()
                )

                val firstVisibleItemPosition = firstItemRect?.let {
                    // The first item is dropped when more than two thirds of it is left of the
                    // edge. With a width of 300, x = -250 gives -250 + 200 = -50 < 0, so it is
                    // dropped; x = -150 gives 50, so it is kept.
                    if (it.x + it.width * 2 / 3 < 0) {
                        layoutManager.findFirstCompletelyVisibleItemPosition()
                    } else {
                        layoutManager.findFirstVisibleItemPosition()
                    }
                } ?: run { layoutManager.findFirstVisibleItemPosition() }

                val lastItemRect = layoutManager.findViewByPosition(
                    layoutManager.findLastVisibleItemPosition()
                )
                val lastVisibleItemPosition = lastItemRect?.let {
                    // The last item is dropped when less than a third of it is on screen. A 1080px
                    // list with a 300px item at x = 1000 gives 1000 + 100 - 1080 = 20 > 0, so it
                    // is dropped.
                    if (it.x + (it.width / 3) - recyclerView.width > 0) {
                        layoutManager.findLastCompletelyVisibleItemPosition()
                    } else {
                        layoutManager.findLastVisibleItemPosition()
                    }
                } ?: run { layoutManager.findLastVisibleItemPosition() }
                (firstVisibleItemPosition..lastVisibleItemPosition).toList()
            } else {
                listOf(position)
            }

           // Lists compare by content, so observers are notified only when the set of positions
           // actually changes, not on every scrolled pixel.
           if(playablePositionLiveData.value != playablePosition){
            playablePositionLiveData.value = playablePosition
           }

            // visiblePositionLiveData gets the same list as the playable positions.
            if(visiblePositionLiveData.value!=playablePosition) {
                visiblePositionLiveData.value = playablePosition
            }
        }
    }


    init {
        recyclerView.layoutManager = layoutManager as RecyclerView.LayoutManager
        recyclerView.adapter = adapter
        // With no item animator, changes such as the payload refresh below are applied without
        // animation.
        recyclerView.itemAnimator = null
        recyclerView.addOnScrollListener(findPositionScrollListener)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Paging stops once the shown list reaches maxCount. A null maxCount means
                // no limit.
                if ((maxCount ?: Int.MAX_VALUE) <= adapter.currentList.size) return
                // More is requested once fewer than 3 items lie past the last visible position.
                // With 20 items, a last visible position of 17 leaves 3, so nothing is requested;
                // at 18 it leaves 2, so a page is requested. The size comes from config or
                // defaults to 10.
                if (adapter.currentList.size - layoutManager.findLastVisibleItemPosition() < 3) {
                    viewModel.more(
                        (IxmeRioNetwork.shortsConfig?.sdk?.listApiPaginationCount
                            ?: 10), finite = true
                    )
                }
            }
        })

        recyclerView.addItemDecoration(itemDecoration())

        if (context is LifecycleOwner) {
            viewModel.list.observe(context) {
                // A maxCount of 5 on a 12-item list shows the first 5; a null maxCount shows all
                // of them.
                val list = maxCount?.let { max -> it.take(max) } ?: it
                // This callback runs after the diff is committed. It rebinds every shown item with
                // the "payload" payload. It jumps back to the start only while moreSuccess has
                // never emitted. It shows the empty view when the committed list is empty.
                adapter.submitList(list) {
                    adapter.notifyItemRangeChanged(0, adapter.itemCount, "payload")
                    if (viewModel.moreSuccess.value == null) {
                        layoutManager.scrollToPositionWithOffset(0, 0)
                    }
                    emptyView.visibility =
                        if (adapter.currentList.isNotEmpty()) View.INVISIBLE else View.VISIBLE
                }
            }
            // Errors of type IxmeRioCommonError go to the handler; anything else is only logged.
            viewModel.error.observe(context) { error ->
                (error as? IxmeRioCommonError)?.let {
                    handler.onError(context, it)
                } ?: kotlin.run {
                    errorIxmeRioLog(error.toString())
                }
            }
            // Loading changes are observed, but nothing is done with them.
            viewModel.loading.observe(context) {

            }

            // On the first page, the handler is told COLLECTION_SHOW and a trace is sent. The
            // trace holds the layout name, the view type string (dropped if null), a JSON list of
            // this response's ids and a JSON copy of the collection query.
            viewModel.initializeSuccess.observe(context) { it ->
                handler.onEvent(
                    context,
                    null,
                    "COLLECTION_SHOW",
                    IxmeRioShortformMessageTemplateInNative("HORIZONTAL").toMap()
                )
                viewModel.sendEventTrace(
                    srn = it.srn,
                    eventName = "COLLECTION_SHOW",
                    eventType = "VIEW",
                    eventCategory = "COLLECTION",
                    ixmerioSessionId = ixmerioSessionId,
                    values = listOfNotNull(
                        "HORIZONTAL",
                        viewTypeToString,
                        Gson().toJson(
                            it.shortsList?.mapNotNull { shorts ->
                                shorts.shortsId
                            }
                        ),
                        Gson().toJson(
                            IxmeRioShortformCollectionData(
                                shortsCollectionId = shortsCollectionId,
                                tags = hashTags,
                                tagSearchOperator = tagSearchOperator,
                                brands = brands,
                                skus = skus,
                                shuffle = viewModel.shuffle
                            )
                        )
                    )
                )
            }

            // Each extra page sends the same event, so every trace carries only that page's ids.
            viewModel.moreSuccess.observe(context) { it ->
                handler.onEvent(
                    context,
                    null,
                    "COLLECTION_SHOW",
                    IxmeRioShortformMessageTemplateInNative("HORIZONTAL").toMap()
                )
                viewModel.sendEventTrace(
                    srn = it.srn,
                    eventName = "COLLECTION_SHOW",
                    eventType = "VIEW",
                    eventCategory = "COLLECTION",
                    ixmerioSessionId = ixmerioSessionId,
                    values = listOfNotNull(
                        "HORIZONTAL",
                        viewTypeToString,
                        Gson().toJson(
                            it.shortsList?.mapNotNull { shorts ->
                                shorts.shortsId
                            }
                        ),
                        Gson().toJson(
                            IxmeRioShortformCollectionData(
                                shortsCollectionId = shortsCollectionId,
                                tags = hashTags,
                                tagSearchOperator = tagSearchOperator,
                                brands = brands,
                                skus = skus,
                                shuffle = viewModel.shuffle
                            )
                        )
                    )
                )
            }

            // The map of saved scroll states is shared, so it is cleared when the owning lifecycle
            // is destroyed.
            context.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) {
                    IxmeRioShortform.clearRestoredHolder()
                }
            })
        } else {
            // Without a LifecycleOwner no observer is registered, so loaded data never reaches the
            // adapter.
            Log.e(
                "IxmeRioShortform",
                IxmeRioCommonErrorData.REQUIRED_COMPONENT_ACTIVITY.toString()
            )
        }
    }

    /**
     * Every item gets 16dp top and bottom. The outer sides of the first and last items get 16dp,
     * and the inner sides 4dp, so neighbours sit 8dp apart. A single item matches position 0
     * first, so its right side gets 4dp.
     */
    private fun itemDecoration(): RecyclerView.ItemDecoration {
        val decoration = object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                // With an empty adapter, itemCount - 1 is -1, which is the same value as a view
                // with no adapter position.
                val itemCount = parent.adapter?.itemCount ?: 0
                when (parent.getChildAdapterPosition(view)) {
                    0 -> {
                        outRect.top = 16.toPx(view.context).toInt()
                        outRect.bottom = 16.toPx(view.context).toInt()
                        outRect.left = 16.toPx(view.context).toInt()
                        outRect.right = 4.toPx(view.context).toInt()
                    }

                    itemCount - 1 -> {
                        outRect.top = 16.toPx(view.context).toInt()
                        outRect.bottom = 16.toPx(view.context).toInt()
                        outRect.left = 4.toPx(view.context).toInt()
                        outRect.right = 16.toPx(view.context).toInt()
                    }

                    else -> {
                        outRect.top = 16.toPx(view.context).toInt()
                        outRect.bottom = 16.toPx(view.context).toInt()
                        outRect.left = 4.toPx(view.context).toInt()
                        outRect.right = 4.toPx(view.context).toInt()
                    }
                }
            }
        }
        // Stored so that addItemDecoration can remove this default before adding a replacement.
        itemDecoration = decoration
        return decoration
    }

    /**
     * Nothing loads without an access key. Otherwise it clears the view and requests the first
     * page, sized from config or 10, with full detail.
     */
    override fun submit() {
        if (IxmeRioCommon.getAccessKey() == null) return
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

    /**
     * Feeds an already fetched response to the view model, with no access-key check and no
     * clear().
     */
    fun submit(collectionData: IxmeRioShortformCollectionData?,
               response:  IxmeRioShortformCollectionResponse){
        viewModel.shorts(collectionData, response)
    }

    override fun scrollToTop(isSmooth: Boolean) {
        if (isSmooth) {
            recyclerView.smoothScrollToPosition(0)
        } else {
            // Jumps at once with the first item flush at offset 0; the smooth path above animates
            // instead.
            layoutManager.scrollToPositionWithOffset(0, 0)
        }
    }

    override fun setScrollEnabled(isEnabled: Boolean) {
        // Suppressing layout also blocks scrolling until it is enabled again.
        recyclerView.suppressLayout(!isEnabled)
    }

    /**
     * Only changes the adapter's card style; it does not reload the list.
     */
    fun setViewType(type: IxmeRioShortform.CardViewType) {
        when (type) {
            IxmeRioShortform.CardViewType.CARD_TYPE0 -> adapter.customViewType = (
                IxmeRioShortform.ViewType.HORIZONTAL_TYPE0
            )

            IxmeRioShortform.CardViewType.CARD_TYPE1 -> adapter.customViewType = (
                IxmeRioShortform.ViewType.HORIZONTAL_TYPE1
            )

            IxmeRioShortform.CardViewType.CARD_TYPE2 -> adapter.customViewType = (
                IxmeRioShortform.ViewType.HORIZONTAL_TYPE2
            )
        }
    }


    /**
     * Besides attaching the helper, isSnap makes CENTER mode use the first fully visible item.
     */
    fun enableSnap(){
        isSnap = true
        pagerSnapHelper.attachToRecyclerView(recyclerView)
    }

    fun disableSnap(){
        isSnap = false
        pagerSnapHelper.attachToRecyclerView(null)
    }

    /**
     * Read on the next scroll callback; the current positions are not recomputed here.
     */
    fun setPlayableType(type: IxmeRioShortform.PlayableType) {
        playableType = type
    }

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        super.setNestedScrollingEnabled(enabled)
        recyclerView.setNestedScrollingEnabled(enabled)
    }

    /**
     * With the listener removed, no new positions are published until enablePlayVideos.
     */
    override fun disablePlayVideos() {
        clear()
        recyclerView.removeOnScrollListener(findPositionScrollListener)
        onViewDetachedFromWindow()
    }

    override fun enablePlayVideos() {
        clear()
        onViewAttachedToWindow()
        // Calling the listener directly publishes the current positions without waiting for a
        // scroll; the listener ignores dx and dy. Removing it before adding it again keeps it
        // registered only once.
        findPositionScrollListener.onScrolled(recyclerView, recyclerView.scrollX, recyclerView.scrollY)
        recyclerView.removeOnScrollListener(findPositionScrollListener)
        recyclerView.addOnScrollListener(findPositionScrollListener)
    }

    /**
     * Replaces whichever decoration was stored last, starting with the default from init.
     */
    fun addItemDecoration(decor: RecyclerView.ItemDecoration) {
        if (itemDecoration != null) {
            recyclerView.removeItemDecoration(itemDecoration!!)
        }
        itemDecoration = decor
        recyclerView.addItemDecoration(decor)
    }

    fun onViewRecycled(data: Any){
        // The key joins the lifecycle scope's string and the data's string. A null saved state
        // stores nothing. The cast fails if the context is not a LifecycleOwner.
        IxmeRioShortform.restoredHolderMap["${(context as LifecycleOwner).lifecycleScope}$data"] = layoutManager.onSaveInstanceState() ?: return
    }

    fun onBindViewHolder(data: Any){
        // With no saved entry for the key, null is passed on for restoring.
        layoutManager.onRestoreInstanceState(IxmeRioShortform.restoredHolderMap["${(context as LifecycleOwner).lifecycleScope}$data"])
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>?) {
        super.dispatchRestoreInstanceState(container)
        // A restore reloads the first page through submit(), unless the container is null.
        container ?: return
        submit()
    }
}
