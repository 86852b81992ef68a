/*
 * Shows shortform items as a vertical, full-height swipe list, one item per page, using a
 * RecyclerView, a layout manager and a snap helper. Scroll events work out which position should
 * play and which positions are visible, and publish them through LiveData held by the base type
 * view. Scrolling near the end asks the view model for another page. When the context is a
 * LifecycleOwner, the view model's list, error and loading streams drive the adapter and the
 * handler. The public setters pass player and comment commands into shared LiveData, and submit
 * starts the first load.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionResponse
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformRequiredLandingData
import kotlin.math.roundToInt

@Keep
class IxmeRioShortformFullTypeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0 
) : IxmeRioShortformBaseTypeView(context, attrs, defStyleAttr, IxmeRioShortform.ViewType.FULL) {

    /**
     * Inflating with this as the parent attaches the layout to this view. It first happens in
     * init, when recyclerView is read.
     */
    private val view: View by lazy {
        ConstraintLayout.inflate(context, R.layout.view_short_form_full_swipe_ixmerio, this)
    }
    private val recyclerView: RecyclerView by lazy {
        view.findViewById(R.id.recyclerView)
    }
    /**
     * Computed once on first access and cached after that.
     */
    internal val space: Int by lazy {
        SpaceHeightProvider(context)()
    }
    private val layoutManager: IxmeRioShortformFullTypeViewLayoutManager = IxmeRioShortformFullTypeViewLayoutManager(context, this)
    private val pagerSnapHelper: PagerSnapHelper = PagerSnapHelper()

    // 스크롤 위치로 재생할 아이템과 화면에 보이는 아이템 위치를 갱신합니다.
    private val findPositionScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // The extent is 0 before layout. Returning here avoids dividing by zero.
            val range = recyclerView.computeVerticalScrollExtent()
            if (range == 0) {
                return
            }
            // Each page fills the viewport, so offset divided by extent gives the page index.
            // Example: with an extent of 2000, an offset of 4900 gives 2.45, which rounds to 2,
            // and an offset of 5100 gives 2.55, which rounds to 3.
            val position = ((recyclerView.computeVerticalScrollOffset().toDouble() / range.toDouble())).roundToInt()
            val current = playablePositionLiveData.value
            val items = listOf(position)
            // The value is written only when it changes, so observers are not triggered on every
            // scroll pixel.
            if (current != items) {
                playablePositionLiveData.value = listOf(position)
            }
            // The inclusive range from the first to the last visible position becomes the list of
            // visible items.
            val visiblePositions = layoutManager.findFirstVisibleItemPosition()..layoutManager.findLastVisibleItemPosition()
            val visibleCurrent = visiblePositionLiveData.value
            val visiblePositionsList = visiblePositions.toList()
            if(visibleCurrent != visiblePositionsList){
                visiblePositionLiveData.value = visiblePositionsList
            }
        }
    }


    init {
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        pagerSnapHelper.attachToRecyclerView(recyclerView)
        recyclerView.itemAnimator = null
        recyclerView.addOnScrollListener(findPositionScrollListener)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)


                // A null maxCount means there is no limit. Paging is skipped when the adapter
                // already holds maxCount items or more.
                if ((maxCount ?: Int.MAX_VALUE) <= adapter.currentList.size) {
                    return
                }
                // 리스트 끝에 가까워지면 다음 페이지를 불러옵니다.
                if (adapter.currentList.size - layoutManager.findLastVisibleItemPosition() < 3) {

                    // Uses the page size from the SDK config, or 10 when the config does not give
                    // one.
                    val paginationCount = IxmeRioNetwork.shortsConfig?.sdk?.detailApiPaginationCount ?: 10
                    moreTask?.invoke() ?: viewModel.more(paginationCount)
                }
            }
        })

        if (context is LifecycleOwner) {
            viewModel.list.observe(context) {
                val currentItemCount = adapter.itemCount

                // The incoming list is trimmed to maxCount when maxCount is set.
                val finalList = maxCount?.let { max -> it.take(max) } ?: it
                // The callback runs after the diff is committed. Newly added rows then get a
                // payload change. Example: growing from 3 to 13 items notifies positions 3 through
                // 12.
                adapter.submitList(finalList) {
                    if (adapter.itemCount - currentItemCount > 0) {
                        adapter.notifyItemRangeChanged(
                            currentItemCount,
                            adapter.itemCount - currentItemCount,
                            "payload"
                        )
                    }
                }
            }
            viewModel.error.observe(context) {
                // Only a IxmeRioCommonError goes to the handler. Any other error is only logged.
                when (val error = (it as? IxmeRioCommonError)) {
                    null -> {
                        errorIxmeRioLog(it.toString())
                    }

                    else -> {
                        handler.onError(context, error)
                    }
                }
            }
            viewModel.loading.observe(context) {
                when (it) {
                    true -> {
                        handler.showLoading(context)
                    }

                    else -> {
                        handler.hideLoading()
                    }
                }
            }
        } else {
            // Without a LifecycleOwner nothing is observed, so the list, errors and loading state
            // never reach the view.
            Log.e("IxmeRioShorts", "You must use a ComponentActivity")
        }
    }

    /**
     * @suppress
     */
    override fun disablePlayVideos() {
        // Clearing both lists leaves no item playable or visible. Removing the listener keeps
        // scrolling from filling them again.
        playablePositionLiveData.value = listOf()
        visiblePositionLiveData.value = listOf()
        recyclerView.removeOnScrollListener(findPositionScrollListener)
        onViewDetachedFromWindow()
    }

    /**
     * @suppress
     */
    override fun enablePlayVideos() {
        onViewAttachedToWindow()
        // The positions are recomputed straight away from the current scroll state, before the
        // listener is attached again. The listener does not read the dx and dy arguments.
        findPositionScrollListener.onScrolled(recyclerView, recyclerView.scrollX, recyclerView.scrollY)
        recyclerView.addOnScrollListener(findPositionScrollListener)
    }

    /**
     * @suppress
     */
    fun setShortsInitialized(data: IxmeRioShortformData?){
        shortsInitializedLiveData.value = data
    }

    /**
     * @suppress
     */
    fun setShortsPause(pause: IxmeRioShortformReceiveSetVideoPause?){
        shortsPauseLiveData.value = pause
    }

    /**
     * @suppress
     */
    fun setShortsMute(mute: IxmeRioShortformReceiveSetVideoMute?){
        shortsMuteLiveData.value = mute
    }

    /**
     * @suppress
     */
    fun setShortsSeekTo(time: IxmeRioShortformReceiveSetVideoSeekTime?){
        shortsSeekToLiveData.value = time
    }

    /**
     * @suppress
     */
    fun setSwipeEnable(enable: Boolean){
        // Passing false suppresses layout, which also blocks user scrolling until the view is
        // enabled again.
        recyclerView.suppressLayout(enable.not())
    }

    /**
     * @suppress
     */
    fun setKeyboardHeight(height: Int){
        keyboardHeightLiveData.value = height
    }
    /**
     * @suppress
     */
    fun setCommentInputHeight(height: Int){
        commentInputHeightLiveData.value = height
    }
    /**
     * @suppress
     */
    fun sendComment(comment: String){
        commentLiveData.value = comment
    }
    /**
     * @suppress
     */
    fun onBackPressed(){
        onBackPressedLiveData.value = true
    }



    /**
     * 쇼츠를 초기화합니다.
     */
    fun submit(data: IxmeRioShortformRequiredLandingData? = null){
        // Null landing data starts the list with no shortsId and no srn.
        if(data == null) {
            submit(null, null)
        } else {
            submit(data.shortsId, data.srn)
        }
    }
    /**
     * 쇼츠를 초기화합니다.
     * @suppress
     */
    fun submit(shortsId: String? = null, srn: String? = null){
        // The initial batch size comes from the SDK config, or 3 when the config does not give
        // one.
        val paginationCount =  IxmeRioNetwork.shortsConfig?.sdk?.detailApiInitializeCount ?: 3
        // the 020 collection request has no srn: the shortform id picks the first item
        viewModel.shorts(shortsId, null, paginationCount, null, null, null, null, null, null)
    }

    override fun submit(){
        val paginationCount =  IxmeRioNetwork.shortsConfig?.sdk?.detailApiInitializeCount ?: 3
        viewModel.shorts(null, null, paginationCount, null, null, null, null, null, null)
    }

    override fun scrollToTop(smoothScroll: Boolean){
        if(smoothScroll){
            // A smooth scroll animates through the pages in between. The other branch jumps
            // straight to the top with an offset of 0.
            recyclerView.smoothScrollToPosition(0)
        }
        else{
            layoutManager.scrollToPositionWithOffset(0,0)
        }
    }

    /**
     * 현재 표시된 쇼츠가 쇼츠 리스트에서 몇번째 쇼츠인지 알려줍니다.
     */
    val currentIndex : Int
        get() = playablePositionLiveData.value?.firstOrNull() ?: 0

    /**
     * 더 불러올 쇼츠가 있는지 알려줍니다.
     * @suppress
     */
    val hasMore: Boolean
        get() = viewModel.hasMore
    /**
     * 현재 쇼츠의 레퍼런스를 알려줍니다.
     * @suppress
     *
     */
    val reference: String?
        get() = viewModel.reference

    /**
     * 쇼츠 리스트를 알려줍니다.
     * @suppress
     */
    val shortsList: List<IxmeRioShortformData>
        get() = viewModel.list.value ?: listOf()



    /**
     * 초기화 성공 시 아이템들을 콜백합니다.
     * @suppress
     */
    val initializeSuccess: LiveData<IxmeRioShortformCollectionResponse>
        get() = viewModel.initializeSuccess

    /**
     * 초기화 실패 시 콜백합니다.
     * @suppress
     */
    val initializeError: LiveData<Boolean> 
        get() = viewModel.initializeError

    // from the 002 copy of this view (the normal full-type activity sets it)
    fun setRelatedData(relatedData: IxmeRioShortformRelatedData?) {
        viewModel.relatedData = relatedData
    }

    // members the full-type activities call that neither copy of this view has, as the 020 detail view has them
    private var moreTask: (() -> Unit)? = null

    internal fun setMoreTask(moreTask: (() -> Unit)?) {
        this.moreTask = moreTask
    }

    internal fun internalMoreTask() {
        viewModel.more(count = IxmeRioNetwork.shortsConfig?.sdk?.detailApiPaginationCount ?: 10)
    }

    internal fun more(shortformIds: List<IxmeRioShortformIdData>, hasMore: Boolean, finallyCallback: () -> Unit) {
        viewModel.more(shortformIds = shortformIds, hasMore = hasMore, finallyCallback = finallyCallback)
    }

    fun submit(shortformIds: List<IxmeRioShortformIdData>, currentId: String?) {
        viewModel.shorts(shortformIds = shortformIds, currentId = currentId)
    }

    fun setVisibleBackButton(visible: Boolean) {
        visibleBackButtonLiveData.value = visible
    }

    override fun setScrollEnabled(isEnabled: Boolean) {
        setSwipeEnable(isEnabled)
    }
}
