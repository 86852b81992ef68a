/*
 * Shows short-form cards in a horizontal RecyclerView and reports which card positions count as
 * visible and playable. A scroll listener turns the layout manager's visible range into position
 * lists for the two LiveData fields, and a second scroll listener loads another page near the end.
 * When the context is a LifecycleOwner, the view model's list, error and loading streams are
 * observed against it. Per-item scroll state is saved into and restored from a shared map, keyed
 * by the lifecycle scope and an item value.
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.shorts.IxmeRioShortform.CardViewType
import cloud.ixmerio.sdk.shorts.IxmeRioShortform.PlayableType
import cloud.ixmerio.sdk.shorts.IxmeRioShortform.ViewType

@Keep
class IxmeRioShortformHorizontalTypeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : IxmeRioShortformBaseTypeView(context, attrs, defStyleAttr, ViewType.HORIZONTAL_TYPE1) {
    private val view: View by lazy { inflate(context, R.layout.view_short_form_horizontal_swipe_ixmerio, this) }
    private val recyclerView: RecyclerView by lazy { view.findViewById(R.id.recyclerView) }
    private val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    private val pagerSnapHelper = LinearSnapHelper()

    private val findPositionScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // With a single-card playable type, the card is the first fully visible one when the
            // list is at its start or the type is FIRST. It is the last fully visible card at the
            // end, and otherwise the midpoint of the visible range. For example, visible cards
            // 2..5 give (2+5)/2 = 3.
            val currentPosition = if(layoutManager.findFirstCompletelyVisibleItemPosition() == 0 || playableType == PlayableType.FIRST){
                layoutManager.findFirstCompletelyVisibleItemPosition()
            }else{
                if(layoutManager.findLastCompletelyVisibleItemPosition() == adapter.itemCount - 1 ){
                    layoutManager.findLastCompletelyVisibleItemPosition()
                }else{
                    (layoutManager.findFirstVisibleItemPosition() + layoutManager.findLastVisibleItemPosition()) / 2
                }
            }
            val list = if(playableType == PlayableType.ALL){
                val view = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition())
                // A partly shown leading card counts when at least a third of it is on screen (x
                // >= -2/3 width). With width 300 and x -250, 200-250 = -50, so the first fully
                // visible card is used instead.
                val first = if(view == null || (view.width * 2 / 3) + view.x >= 0){
                    layoutManager.findFirstVisibleItemPosition()
                }else{
                    layoutManager.findFirstCompletelyVisibleItemPosition()
                }
                val lastView = layoutManager.findViewByPosition(layoutManager.findLastVisibleItemPosition())
                // This mirrors the leading edge for the trailing card. With a RecyclerView width
                // of 1080, a card width of 300 and x 1000, 100+1000-1080 = 20 > 0, so the last
                // fully visible card is used.
                val last = if(lastView == null || (lastView.width / 3) + lastView.x - recyclerView.width <= 0){
                    layoutManager.findLastVisibleItemPosition()
                }else{
                    layoutManager.findLastCompletelyVisibleItemPosition()
                }
                (first .. last).toList()
            }else{
                listOf(currentPosition)
            }
            // LiveData notifies on every assignment, so a value is only set when the list actually
            // differs. This keeps observers from firing on every scrolled pixel.
            if(playablePositionLiveData.value != list){
                playablePositionLiveData.value = list
            }
            if(visiblePositionLiveData.value != list){
                visiblePositionLiveData.value = list
            }

        }
    }
    
    private var itemDecoration: RecyclerView.ItemDecoration? = null
    /**
     * Builds the default spacing and keeps it in itemDecoration so addItemDecoration can swap it
     * out. Outer ends get 16dp and neighbours get 4dp each, making an 8dp gap. A single card
     * matches position 0 first, so it gets 16dp left and 4dp right.
     */
    private fun itemDecoration() = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            val position = parent.getChildAdapterPosition(view)
            val itemCount = parent.adapter?.itemCount ?: 0
            val context = view.context
            when (parent.getChildAdapterPosition(view)) {
                0 -> {
                    outRect.top = (16).toDp(context).toInt()
                    outRect.bottom = (16).toDp(context).toInt()
                    outRect.left = (16).toDp(context).toInt()
                    outRect.right = (4).toDp(context).toInt()
                }
                itemCount - 1 ->{
                    outRect.top = (16).toDp(context).toInt()
                    outRect.bottom = (16).toDp(context).toInt()
                    outRect.left = (4).toDp(context).toInt()
                    outRect.right = (16).toDp(context).toInt()
                }
                else -> {
                    outRect.top = (16).toDp(context).toInt()
                    outRect.bottom = (16).toDp(context).toInt()
                    outRect.left = (4).toDp(context).toInt()
                    outRect.right = (4).toDp(context).toInt()
                }
            }
        }
    }.also {
        itemDecoration = it
    }

    init {
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // With no item animator, the full-range payload change after each submit redraws cards
        // without a change animation.
        recyclerView.itemAnimator = null
        recyclerView.addOnScrollListener(findPositionScrollListener)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Once the list already reaches maxSize, no further pages are requested. A null
                // maxSize never stops paging.
                if((maxSize ?: Int.MAX_VALUE) <= adapter.currentList.size) return
                val lastPosition = layoutManager.findLastVisibleItemPosition()
                /**
                 * 맨 뒤 세개로 스크롤
                 */
                if(adapter.currentList.size - lastPosition < 3){
                    viewModel.more(IxmeRioNetwork.shortsConfig?.sdk?.listApiPaginationCount ?: 10, isManual = true)
                }
            }
        })
        recyclerView.addItemDecoration(itemDecoration())

        if(context is LifecycleOwner){
            val owner = context
            viewModel.list.observe(owner){
                // The list is trimmed to maxSize. After the diff is committed, every bound card is
                // rebound with a payload.
                adapter.submitList(if(maxSize == null) it else it.take(maxSize!!)){
                    adapter.notifyItemRangeChanged(0, adapter.itemCount,"payload")
                }
            }

            viewModel.error.observe(owner){e ->
                (e as? IxmeRioCommonError)?.let { handler.onError(it) } ?: errorIxmeRioLog(e.toString())
            }

            viewModel.loading.observe(owner){
                if(it) handler.showLoading(context) else handler.hideLoading()
            }
            owner.lifecycle.addObserver(object : LifecycleEventObserver{
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                    // The shared restored-holder map is cleared when the owning lifecycle is
                    // destroyed.
                    if(event == Lifecycle.Event.ON_DESTROY){
                        IxmeRioShortform.clearRestoredHolder()
                    }
                }
            })
        }else{
            // Without a LifecycleOwner context, no observers are registered, so the list is never
            // shown here.
            Log.e("IxmeRioShorts", "You must use a ComponentActivity")
        }
    }

    override fun submit() {
        // Nothing is loaded until an access key is set. The initial count comes from the config,
        // or 10 if unset.
        if(IxmeRioCommon.accessKey == null) return
        viewModel.shorts(null , null, IxmeRioNetwork.shortsConfig?.sdk?.listApiInitializeCount ?: 10, true)
    }

    override fun scrollToTop(smooth: Boolean) {
        if(smooth){
            recyclerView.smoothScrollToPosition(0)
        }else{
            layoutManager.scrollToPositionWithOffset(0, 0)
        }
    }

    fun setViewType(type: CardViewType) {
        when (type) {
            CardViewType.CARD_TYPE1 -> {
                adapter.setCustomViewType(ViewType.HORIZONTAL_TYPE1)
            }
            CardViewType.CARD_TYPE2 -> {
                adapter.setCustomViewType(ViewType.HORIZONTAL_TYPE2)
            }
        }
    }

    /**
     * Attaching null detaches the snap helper, so these two calls toggle snapping on the same
     * instance.
     */
    fun enableSnap() {
        pagerSnapHelper.attachToRecyclerView(recyclerView)
    }
    fun disableSnap() {
        pagerSnapHelper.attachToRecyclerView(null)
    }

    /**
     * ALL reports every sufficiently visible card, while other types report a single position.
     */
    private var playableType = PlayableType.ALL

    fun setPlayableType(type: PlayableType) {
        this.playableType = type
    }

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        super.setNestedScrollingEnabled(enabled)
        recyclerView.isNestedScrollingEnabled = enabled
    }

    override fun disablePlayVideos() {
        // Both lists are emptied and the listener is removed, so scrolling cannot repopulate them
        // until enablePlayVideos.
        playablePositionLiveData.value = emptyList()
        visiblePositionLiveData.value = emptyList()
        recyclerView.removeOnScrollListener(findPositionScrollListener)
        onViewDetachedFromWindow()
    }

    override fun enablePlayVideos() {
        onViewAttachedToWindow()
        // Running the listener once recomputes the lists right away instead of waiting for the
        // next scroll. It is then re-added for later scrolls.
        findPositionScrollListener.onScrolled(recyclerView, recyclerView.scrollX, recyclerView.scrollY)
        recyclerView.addOnScrollListener(findPositionScrollListener)
    }

    fun addItemDecoration(decor: RecyclerView.ItemDecoration) {
        // Only the stored default decoration is removed. Decorations added earlier through this
        // method stay attached.
        itemDecoration?.let {
            recyclerView.removeItemDecoration(it)
        }
        recyclerView.addItemDecoration(decor)
    }



    fun onViewRecycled(data: Any){
        // The layout manager's scroll state is stored under a key combining the lifecycle scope's
        // string form and the data's string form. This call casts context to LifecycleOwner.
        IxmeRioShortform.restoredHolderMap["${(context as LifecycleOwner).lifecycleScope}$data"] = layoutManager.onSaveInstanceState()
    }
    fun onBindViewHolder(data: Any){
        val state = IxmeRioShortform.restoredHolderMap["${(context as LifecycleOwner).lifecycleScope}$data"]
        // If no entry exists for this key, a null state is passed on.
        layoutManager.onRestoreInstanceState(state)
    }
    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>?) {
        super.dispatchRestoreInstanceState(container)
        // The list is reloaded only when there is saved state to restore.
        container?.let {
            submit()
        }
    }
}
