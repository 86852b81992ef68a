/*
 * Shows a full-screen, vertically paged shorts feed: a RecyclerView with a PagerSnapHelper shows
 * one item per page, and a scroll listener turns the scroll offset into a current index and
 * visible range, published through LiveData fields from the base type. The view model's list,
 * error and loading LiveData feed the adapter, the empty state and the handler. When scrolling
 * settles near the end, the next page is requested until maxSize is reached. The public setters
 * pass host commands into LiveData, and observers are only registered when the context is a
 * LifecycleOwner.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.annotation.Keep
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
import kotlin.math.roundToInt

@Keep
class IxmeRioShortformFullTypeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : IxmeRioShortformBaseTypeView(context, attrs, defStyleAttr, IxmeRioShortform.ViewType.FULL) {

    /**
     * Inflated lazily with this view as parent; init touches recyclerView first, which forces this
     * inflation before any child lookup.
     */
    private val view: View by lazy { createShortsView(context, this) }
    private val recyclerView: RecyclerView by lazy { view.findViewById(R.id.recyclerView) }
    private val emptyView: View by lazy { view.findViewById(R.id.emptyView) }
    private val backButton: View by lazy { view.findViewById(R.id.backButton) }

    internal val space: Int by lazy {
        createSpace(context)
    }
    private val layoutManager = FullTypeLayoutManager(context, this)

    /**
     * Makes a fling stop on exactly one item, which the index rounding in the scroll listener
     * relies on.
     */
    private val pagerSnapHelper = PagerSnapHelper()

    private val findPositionScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val extents = recyclerView.computeVerticalScrollExtent()
            // Extent is 0 before the first layout; without this return the division gives NaN or
            // Infinity and roundToInt would throw.
            if (extents == 0) return
            // Treats one extent as one item height, e.g. offset 1500 with extent 1000 gives 1.5,
            // which rounds to index 2.
            val position = recyclerView.computeVerticalScrollOffset().toDouble() / extents
            val roundToIndex = position.roundToInt()

            // Comparing first means a new value is only set when the index changes, not on every
            // scrolled pixel.
            if (playablePositionLiveData.value != listOf(roundToIndex)) {
                playablePositionLiveData.value = listOf(roundToIndex)
            }
            val visiblePosition = layoutManager.findFirstVisibleItemPosition()..layoutManager.findLastVisibleItemPosition()
            val list = visiblePosition.toList()
            if (visiblePositionLiveData.value != list) {
                visiblePositionLiveData.value = list
            }
        }
    }

    init {
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        pagerSnapHelper.attachToRecyclerView(recyclerView)
        // No item animator, so the payload change notifications sent after each list submit run
        // without change animations.
        recyclerView.itemAnimator = null
        recyclerView.addOnScrollListener(findPositionScrollListener)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Paging stops once the list reaches maxSize. A null maxSize never stops it.
                if ((maxSize ?: Int.MAX_VALUE) <= adapter.currentList.size) return
                // Load the next page once fewer than 3 items remain after the last visible one
                if (adapter.currentList.size - layoutManager.findLastVisibleItemPosition() < 3) {
                    // Example: 10 items with last visible position 8 leaves 2, below 3, so a page
                    // is requested. The page size comes from config, or 10 without one.
                    viewModel.more(IxmeRioNetwork.shortsConfig?.sdk?.detailApiPaginationCount ?: 10)
                }
            }
        })


        if (context is LifecycleOwner) {
            viewModel.list.observe(context) { submitList ->
                val index = adapter.itemCount
                // Before submitting, the list is cut to maxSize when one is set.
                adapter.submitList(maxSize?.let { submitList.take(it) } ?: submitList) {
                    // Runs after the diff is committed; items from the old count onward get a
                    // payload change, e.g. growing from 10 to 15 notifies positions 10 to 14.
                    if (adapter.itemCount - index > 0) {
                        adapter.notifyItemRangeChanged(index, adapter.itemCount - index, "payload")
                    }
                    // The empty view and the back button are shown together only for an empty
                    // list; INVISIBLE keeps their layout space.
                    emptyView.visibility = if (adapter.currentList.isEmpty()) View.VISIBLE else View.INVISIBLE
                    backButton.visibility = if (adapter.currentList.isEmpty()) View.VISIBLE else View.INVISIBLE
                }

            }

            viewModel.error.observe(context) {
                when (it) {
                    is IxmeRioCommonError -> handler.onError(it)
                    else -> errorIxmeRioLog(it.toString())
                }
            }
            viewModel.loading.observe(context) {
                if (it) handler.showLoading(context)
                else handler.hideLoading()
            }
        } else {
            // In this branch no observers exist, so the list, errors and loading state never reach
            // the view.
            Log.e("IxmeRioShorts", "You must use a ComponentActivity")
        }

        backButton.setOnClickListener {
            IxmeRioShortform.close()
        }
    }

    /**
     * Clears both published lists and detaches the listener, so no index is published again until
     * enablePlayVideos runs.
     */
    override fun disablePlayVideos() {
        playablePositionLiveData.value = emptyList()
        visiblePositionLiveData.value = emptyList()
        recyclerView.removeOnScrollListener(findPositionScrollListener)
        onViewDetachedFromWindow()
    }

    override fun enablePlayVideos() {
        onViewAttachedToWindow()
        // Calls the listener by hand to publish the current index at once; removing before adding
        // keeps it from being registered twice.
        findPositionScrollListener.onScrolled(recyclerView, recyclerView.scrollX, recyclerView.scrollY)
        recyclerView.removeOnScrollListener(findPositionScrollListener)
        recyclerView.addOnScrollListener(findPositionScrollListener)
    }

    fun setShortsInitialized(data: IxmeRioShortformData?) {
        shortsInitializedLiveData.value = data
    }

    fun setShortsPause(data: IxmeRioShortformReceiveSetVideoPause?) {
        shortsPauseLiveData.value = data
    }

    fun setShortsMute(data: IxmeRioShortformReceiveSetVideoMute?) {
        shortsMuteLiveData.value = data
    }

    fun setShortsSeekTo(data: IxmeRioShortformReceiveSetVideoSeekTime?) {
        shortsSeekToLiveData.value = data
    }

    fun setSwipeEnable(enable: Boolean) {
        // suppressLayout(true) blocks layout and scrolling, which is how swiping is turned off.
        recyclerView.suppressLayout(!enable)
    }

    fun setKeyboardHeight(height: Int) {
        keyboardHeightLiveData.value = height
    }

    fun setCommentInputHeight(height: Int) {
        commentInputHeightLiveData.value = height
    }

    fun sendComment(comment: String) {
        commentLiveData.value = comment
    }

    fun setRelatedData(relatedData: IxmeRioShortformRelatedData?) {
        viewModel.setRelatedData(relatedData)
    }

    fun onBackPressed() {
        onBackPressedLiveData.value = true
    }

    /**
     * A null landingData does nothing; otherwise loads the landing's shorts with the initial count
     * from config, or 3, forcing a refresh.
     */
    fun submit(landingData : IxmeRioShortformRequiredLandingData? = null) {
        landingData?.let { landing ->
            viewModel.shorts(
                shortsId = landing.shortsId,
                srn = landing.srn,
                count = IxmeRioNetwork.shortsConfig?.sdk?.detailApiInitializeCount ?: 3,
                forceUpdate = true,
                tags = landing.tags,
                tagSearchOperator = landing.tagSearchOperator,
                brands = landing.brands
            )
        }
    }

    /**
     * Loads with the hash tags, tag operator and brand held by this view rather than a landing.
     */
    override fun submit() {
        viewModel.shorts(
            count = IxmeRioNetwork.shortsConfig?.sdk?.detailApiInitializeCount ?: 3,
            forceUpdate = true,
            tags = hashTags,
            tagSearchOperator = tagSearchOperator,
            brands = brand
        )
    }

    override fun scrollToTop(isSmooth: Boolean) {
        if (isSmooth) {
            recyclerView.smoothScrollToPosition(0)
        } else {
            // Jumps to the top at once with no animation.
            layoutManager.scrollToPositionWithOffset(0, 0)
        }
    }

    fun getCurrentIndex(): Int {
        // Returns 0 while nothing is published, including after disablePlayVideos clears the list.
        return playablePositionLiveData.value?.firstOrNull() ?: 0
    }

    fun getHasMore(): Boolean {
        return viewModel.hasMore
    }

    fun getReference(): String? {
        return viewModel.reference
    }

    fun getShortsList() : List<IxmeRioShortformData> = viewModel.list.value?: emptyList()

    fun getInitializeSuccess(): LiveData<IxmeRioShortformCollectionResponse> {
        return viewModel.initializeSuccess
    }

    fun getInitializeError(): LiveData<Boolean> {
        return viewModel.initializeError
    }
}
