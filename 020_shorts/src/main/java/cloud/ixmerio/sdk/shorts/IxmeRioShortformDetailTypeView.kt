/*
 * Shows short-form items as a vertical, one-item-per-page list. A RecyclerView with a
 * PagerSnapHelper is fed from the view model's list, which is cut to maxCount before it reaches
 * the adapter. A scroll listener turns the scroll offset into the current page and the visible
 * range, and publishes both as LiveData. A second listener asks for earlier or later pages near
 * either end: the view model's own paging is used first, and host-supplied tasks guarded by atomic
 * locks are the fallback. Once the context is a LifecycleOwner, the init block routes the base
 * class's LiveData events to the handler, and window attach and detach register and drop a system
 * volume observer.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import android.content.Context
import android.provider.Settings
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.annotation.Keep
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.utils.IxmeRioVolumeObserver
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionResponse
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

/**
 * Every observer, the paging tasks and the volume observer need the hosting context to be a
 * LifecycleOwner. Any other context only logs an error, and the list never reaches the adapter.
 */
@Keep
class IxmeRioShortformDetailTypeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : IxmeRioShortformBaseTypeView(context, attrs, defStyleAttr, IxmeRioShortform.ViewType.DETAIL_TYPE) {
    /**
     * Inflated on first access, which happens in init through recyclerView, so every lazy lookup
     * below reads from this one inflated tree.
     */
    private val view by lazy { DetailViewInflater(context, this)() }
    private val recyclerView by lazy { view.findViewById<RecyclerView>(R.id.recyclerView) }
    private val emptyView by lazy { view.findViewById<View>(R.id.emptyView) }
    private val backButton by lazy { view.findViewById<View>(R.id.backButton) }
    private var progressJob: Job? = null
    internal val progressBar by lazy { view.findViewById<View>(R.id.progressBar) }

    private val space by lazy {
        context.resources.getDimensionPixelSize(R.dimen.ixmerio_shortform_view_item_space)
    }

    /**
     * Built eagerly, not lazily, because init assigns it to the RecyclerView and the scroll
     * listeners call its position queries.
     */
    private val layoutManager = DetailLayoutManager(context, this)
    private val pagerSnapHelper = PagerSnapHelper()
    /**
     * Gives the page index whose top is nearest the scroll offset, so the playable item changes
     * once more than half of the next page is on screen.
     */
    private val findPositionScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val extent = recyclerView.computeVerticalScrollExtent()
            // Extent is zero before the first layout, and 0 / 0.0 is NaN, on which roundToInt
            // throws, so the method returns early.
            if (extent == 0) return
            // With a page height of extent 2000, an offset of 3100 gives 1.55, which rounds to 2;
            // an offset of 2900 gives 1.45, which rounds to 1.
            val playablePosition = (recyclerView.computeVerticalScrollOffset() / extent.toDouble()).roundToInt()

            // Assigns only on change so observers are not notified on every scrolled pixel. The
            // position is wrapped in a one-item list to match the LiveData type.
            if (playablePositionLiveData.value != listOf(playablePosition)) {
                playablePositionLiveData.value = listOf(playablePosition)
            }

            val visiblePositions = IntRange(
                layoutManager.findFirstVisibleItemPosition(),
                layoutManager.findLastVisibleItemPosition()
            ).toList()
            if (visiblePositionLiveData.value != visiblePositions) {
                visiblePositionLiveData.value = visiblePositions
            }
        }
    }

    /**
     * The adapter gets the id before the field is stored, so items bound after this assignment
     * carry the new session id.
     */
    internal var ixmerioSessionId: String? = null
        set(value) {
            adapter.ixmerioSessionId = value
            field = value
        }

    init {
        with(recyclerView) {
            layoutManager = this@IxmeRioShortformDetailTypeView.layoutManager
            adapter = this@IxmeRioShortformDetailTypeView.adapter
            // Snaps each fling to exactly one item, which together with the layout manager gives
            // full-page paging.
            pagerSnapHelper.attachToRecyclerView(recyclerView)
            // With no item animator, items added or removed by list diffs (pages added at either
            // end) appear without fade or move animations.
            itemAnimator = null
            addOnScrollListener(findPositionScrollListener)

            // Runs on scroll state changes only, not per pixel, so paging is checked at most once
            // per drag, fling or settle transition.
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Paging stops once the shown list reaches maxCount. A null maxCount means no
                    // cap, so paging is never skipped for that reason.
                    if ((maxCount ?: Int.MAX_VALUE) <= this@IxmeRioShortformDetailTypeView.adapter.currentList.size) { return }
                    // Load earlier / later items when fewer than 3 remain beyond the visible range
                    if (this@IxmeRioShortformDetailTypeView.layoutManager.findFirstVisibleItemPosition() < 3) {
                        // Example: first visible position 2 is below 3, so earlier items are
                        // requested. This happens through the view model if it reports a previous
                        // page, otherwise through the host's previousTask, if one is set.
                        if (viewModel.hasPreviousInternal()) {
                            viewModel.previousInternal()
                        } else {
                            previousTask?.invoke()
                        }
                    }
                    // Example: with 20 items and last visible position 18, 20 - 18 = 2 < 3, so
                    // more items are requested. The request goes to the view model first, then to
                    // moreTask, and finally to internalMoreTask when no moreTask was set.
                    if (this@IxmeRioShortformDetailTypeView.adapter.currentList.size - this@IxmeRioShortformDetailTypeView.layoutManager.findLastVisibleItemPosition() < 3) {
                        if (viewModel.hasMoreInternal()) {
                            viewModel.moreInternal()
                        } else {
                            moreTask?.invoke() ?: run { internalMoreTask() }
                        }
                    }
                }
            })
        }

        // Observers bound to the context stop while it is inactive and are removed when it is
        // destroyed.
        if (context is LifecycleOwner) {
            viewModel.list.observe(context) { list ->
                val shortsList = maxCount?.let { list.take(it) } ?: list
                shortsCurrentListLiveData.value = shortsList
                // This callback runs after the diff is applied, so currentList already holds the
                // new items when the empty view, the back button and the pending scroll are
                // updated.
                adapter.submitList(shortsList) {
                    emptyView.isInvisible = adapter.currentList.isEmpty().not()
                    backButton.isInvisible = !(isVisibleBackButton && adapter.currentList.isEmpty())
                    // The pending position is used once, aligned to the top, and then cleared, so
                    // later submissions keep the user's scroll position.
                    positionAfterSubmit?.let {
                        layoutManager.scrollToPositionWithOffset(it, 0)
                        positionAfterSubmit = null
                    }
                    // The empty event is sent on every submission of an empty list, not only the
                    // first.
                    if (shortsList.isEmpty()) {
                        handler.onEvent(context, null, "DETAIL_EMPTY", mapOf())
                    }
                }
            }
            // SDK errors go to the handler; any other throwable is only logged as text.
            viewModel.error.observe(context) { throwable ->
                throwable.let {
                    if (it is IxmeRioCommonError) {
                        handler.onError(context, it)
                    }
                    else {
                        it.toString().errorIxmeRioLog()
                    }
                }
            }
            // The previous progress job is cancelled first so that only one progress task is ever
            // alive. When loading stops, the bar is hidden at once instead of waiting for a task.
            viewModel.loading.observe(context) { isLoading ->
                progressJob?.cancel()
                if (isLoading) {
                    progressJob = context.lifecycleScope.launch(block = ProgressLoadingTask(this@IxmeRioShortformDetailTypeView))
                }
                else progressBar.isVisible = false
            }
            productDataLiveData.observe(context) { productData ->
                productData ?: return@observe
                val shortsData = productData.first
                val shortsProduct = productData.second
                // The listener is not called when the product in the pair is null, or when no
                // listener is set.
                handler.getOnClickProductListener()?.onClick(context, shortsData, shortsProduct ?: return@observe)
            }
            bannerDataLiveData.observe(context) { bannerData ->
                bannerData ?: return@observe
                val shortsData = bannerData.first
                val banner = bannerData.second
                handler.getOnClickBannerListener()?.onClick(context, shortsData, banner ?: return@observe)
            }
            // Unlike the other observers, this one is not tied to the lifecycle, so events reach
            // the handler whatever state the context is in.
            onEventLiveData.observeForever { eventData ->
                eventData ?: return@observeForever
                val activity = eventData.activity
                val webView = eventData.webView
                val command = eventData.command
                val payload = eventData.payload
                handler.onEvent(activity, webView, command, payload)
            }
            shareDataLiveData.observe(context) { shareData ->
                shareData ?: return@observe
                val shortsData = shareData.first
                val template = shareData.second
                handler.onShare(shortsData, template)
            }
            shareUrlLiveData.observe(context) { shareUrl ->
                shareUrl ?: return@observe
                val shortsData = shareUrl.first
                val url = shareUrl.second
                handler.onShare(shortsData, url)
            }
            onShortsAttachedLiveData.observe(context) {
                it ?: return@observe
                handler.onShortsAttached(it)
            }
            onShortsDetachedLiveData.observe(context) {
                it ?: return@observe
                handler.onShortsDetached(it)
            }
            // A false value suppresses the RecyclerView layout, which also blocks user scrolling.
            enableSwipeDownLiveData.observe(context) {
                it ?: return@observe
                setScrollEnabled(it)
            }
        }
        else {
            Log.e("IxmeRioShortform", IxmeRioCommonErrorData.REQUIRED_COMPONENT_ACTIVITY.toString())
        }
        // Closes the host only when the context is an Activity; otherwise the click does nothing.
        backButton.setOnClickListener {
            (context as? Activity)?.finish()
        }
    }

    /**
     * Set by setShortformIdsData or setMoreTask, and called from the paging listener once the view
     * model has no more pages of its own.
     */
    private var moreTask: (() -> Unit)? = null
        private set
    /**
     * Set by getAndSet before a host load is launched. While it stays true, further triggers from
     * the scroll listener launch nothing, which keeps a single load running.
     */
    internal val moreLock = AtomicBoolean(false)

    private var previousTask: (() -> Unit)? = null
    internal val previousLock = AtomicBoolean(false)

    /**
     * When present, submit() reloads from these ids and the current id instead of the collection
     * query fields.
     */
    private var shortformIdsData: IxmeRioShortformIdsData? = null
    internal var shortformIdsHasMore = false
    internal var shortformIdsHasPrevious = false
    /**
     * Read and cleared in the list submission callback.
     */
    private var positionAfterSubmit: Int? = null

    internal fun setMoreTask(moreTask: (() -> Unit)?) {
        this.moreTask = moreTask
    }

    internal fun setPreviousTask(moreTask: (() -> Unit)?) {
        previousTask = moreTask
    }

    /**
     * The position is not scrolled to now; it is applied after the next list submission, aligned
     * to the top of the page.
     */
    fun scrollPositionAfterSubmit(position: Int) {
        positionAfterSubmit = position
    }

    /**
     * 컴포넌트 상/하/좌/우 오프셋을 지정하여 메인 UI 와 겹치지 않도록 위치를 조절합니다.
     *
     * @param left : 왼쪽 패딩
     * @param top : 상단 패딩
     * @param right : 오른쪽 패딩
     * @param bottom : 하단 패딩
     */
    @JvmOverloads
    fun setUIComponentPadding(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0) {
        // IxmeRioShortformSafeArea takes top, right, bottom, left, which is not the parameter
        // order here.
        adapter.setSafeArea(IxmeRioShortformSafeArea(top, right, bottom, left))
    }

    fun onBackPressed() {
        onBackPressedLiveData.value = true
    }

    /**
     * Does nothing when landingData is null. The first request asks for the configured initial
     * detail count, or 3 without config, with detail info on.
     */
    internal fun submit(landingData: IxmeRioShortformRequiredLandingData? = null) {
        landingData?.let {
            val shortsId = it.shortsId
            val shortsCollectionId = it.shortsCollectionId
            viewModel.shorts(
                shortsId = shortsId,
                shortsCollectionId = shortsCollectionId,
                count = IxmeRioNetwork.shortsConfig?.sdk?.detailApiInitializeCount ?: 3,
                detailInfo = true,
                finite = null,
                hashTags = landingData.tags,
                tagSearchOperator = landingData.tagSearchOperator,
                brands = landingData.brands,
                skus = landingData.skus
            )
        }
    }

    fun submit(shortformIds: List<IxmeRioShortformIdData>? = null, currentId: String?) {
        viewModel.shorts(shortformIds = shortformIds, currentId = currentId)
    }

    fun seekToStarted(position: Long) {
        adapter.startPositionMs = position
    }

    /**
     * Clears the current state before loading. The ids path wins when shortformIdsData was set;
     * otherwise the collection query from the base-class fields is used.
     */
    override fun submit() {
        clear()
        shortformIdsData?.let {
            viewModel.shorts(shortformIds = it.ids, currentId = it.currentId)
        }
            ?:
            viewModel.shorts(
                shortsCollectionId = shortsCollectionId,
                count = IxmeRioNetwork.shortsConfig?.sdk?.detailApiInitializeCount ?: 3,
                detailInfo = true,
                finite = null,
                hashTags = hashTags,
                tagSearchOperator = tagSearchOperator,
                brands = brands,
                skus = skus
            )
    }

    /**
     * A smooth scroll animates through the pages in between; the other branch jumps straight to
     * the first page with no animation.
     */
    override fun scrollToTop(isSmooth: Boolean) {
        if (isSmooth) {
            recyclerView.smoothScrollToPosition(0)
        } else {
            layoutManager.scrollToPositionWithOffset(0, 0)
        }
    }

    /**
     * A suppressed layout ignores touch scrolling and layout passes until it is released again.
     */
    override fun setScrollEnabled(isEnabled: Boolean) {
        recyclerView.suppressLayout(!isEnabled)
    }

    private var volumeObserver: IxmeRioVolumeObserver? = null
    /**
     * The null check keeps repeated attaches from registering a second observer. Descendants of
     * the system settings URI are observed as well, so volume setting changes reach the callbacks.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (volumeObserver != null) return
        val lifecycleScope = (context as? LifecycleOwner)?.lifecycleScope
        if (context is LifecycleOwner && lifecycleScope != null) {
            val observer = IxmeRioVolumeObserver(
                context = context,
                volumeUpCallback = VolumeUpCallback(lifecycleScope = lifecycleScope, view = this),
                volumeDownCallback = VolumeDownCallback(lifecycleScope = lifecycleScope, view = this)
            )
            context.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, observer)
            volumeObserver = observer
        }
    }

    /**
     * Clearing the field lets the next attach register a fresh observer.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        volumeObserver?.let { context.contentResolver.unregisterContentObserver(it) }
        volumeObserver = null
    }

    /**
     * Returns 0 until the scroll listener has published a position.
     */
    fun getCurrentIndex() = playablePositionLiveData.value?.firstOrNull() ?: 0
    fun getHasMore() = viewModel.hasMore

    internal fun internalMoreTask() {
        viewModel.more(count = IxmeRioNetwork.shortsConfig?.sdk?.detailApiPaginationCount ?: 10)
    }

    /**
     * Does nothing when the id list is null, and then finallyCallback is not called either.
     */
    internal fun more(shortformIds: List<IxmeRioShortformIdData>? = null, hasMore: Boolean = false, finallyCallback: () -> Unit) {
        shortformIds?.let {
            viewModel.more(shortformIds = shortformIds, hasMore = hasMore, finallyCallback = finallyCallback)
        }
    }

    internal fun previous(shortformIds: List<IxmeRioShortformIdData>? = null, hasMore: Boolean = false, finallyCallback: () -> Unit) {
        shortformIds?.let {
            viewModel.previous(shortformIds = shortformIds, hasMore = hasMore, finallyCallback = finallyCallback)
        }
    }

    fun getShortsList() = viewModel.list.value.orEmpty()

    fun getReference() = viewModel.reference

    /**
     * Removing the listener freezes the published playable and visible positions while playback is
     * disabled.
     */
    override fun disablePlayVideos() {
        clear()
        recyclerView.removeOnScrollListener(findPositionScrollListener)
        onViewDetachedFromWindow()
    }

    /**
     * The listener is called once by hand so the current position is published again without
     * waiting for a scroll. It is removed before being added so it is never registered twice; its
     * dx and dy arguments are ignored.
     */
    override fun enablePlayVideos() {
        clear()
        onViewAttachedToWindow()
        findPositionScrollListener.onScrolled(recyclerView, recyclerView.scrollX, recyclerView.scrollY)
        recyclerView.removeOnScrollListener(findPositionScrollListener)
        recyclerView.addOnScrollListener(findPositionScrollListener)
    }

    internal fun setVolumeMuted(isMuted: Boolean) {
        volumeMuteLiveData.value = isMuted
    }

    fun setMuted(isMuted: Boolean) {
        adapter.currentMutedWhenStart = isMuted
    }

    internal fun setKeyboardHeight(height: Int) {
        keyboardHeightLiveData.value = height
    }

    internal fun setCommentInputHeight(height: Int) {
        commentInputHeightLiveData.value = height
    }

    fun getInitializeSuccessLiveData(): LiveData<IxmeRioShortformCollectionResponse> {
        return viewModel.initializeSuccess
    }

    fun getInitializeErrorLiveData(): LiveData<Boolean> {
        return viewModel.initializeError
    }

    internal fun sendComment(comment: String) {
        commentLiveData.value = comment
    }

    fun setRelatedData(relatedData: IxmeRioShortformRelatedData?) {
        viewModel.relatedData = relatedData
    }

    /**
     * Stores the ids for submit(), applies the optional mute flag, and builds paging tasks that
     * run the suspend listeners in the context's lifecycle scope. The ids are not loaded until
     * submit() is called.
     */
    @JvmOverloads
    fun setShortformIdsData(
        shortformIdsData: IxmeRioShortformIdsData,
        moreSuspendListener: IxmeRioShortformMoreSuspendListener?,
        previousSuspendListener: IxmeRioShortformMoreSuspendListener? = null
    ) {
        this.shortformIdsData = shortformIdsData
        shortformIdsData.isMuted?.let { setMuted(it) }
        moreTask = {
            if (!moreLock.getAndSet(true)) {
                (context as? LifecycleOwner)?.lifecycleScope?.launch(block = MoreSuspendTask(view = this@IxmeRioShortformDetailTypeView, moreSuspendListener = moreSuspendListener))
            }
        }
        previousTask = {
            if (!previousLock.getAndSet(true)) {
                (context as? LifecycleOwner)?.lifecycleScope?.launch(block = PreviousSuspendTask(view = this@IxmeRioShortformDetailTypeView, previousSuspendListener = previousSuspendListener))
            }
        }
    }

    /**
     * Same wiring as the suspend variant, except that the tasks wrap future-based listeners.
     */
    @JvmOverloads
    fun setShortformIdsData(
        shortformIdsData: IxmeRioShortformIdsData,
        moreFutureListener: IxmeRioShortformMoreFutureListener?,
        previousFutureListener: IxmeRioShortformMoreFutureListener? = null
    ) {
        this.shortformIdsData = shortformIdsData
        shortformIdsData.isMuted?.let { setMuted(it) }
        moreTask = {
            if (!moreLock.getAndSet(true)) {
                (context as? LifecycleOwner)?.lifecycleScope?.launch(block = MoreFutureTask(view = this@IxmeRioShortformDetailTypeView, moreFutureListener = moreFutureListener))
            }
        }
        previousTask = {
            if (!previousLock.getAndSet(true)) {
                (context as? LifecycleOwner)?.lifecycleScope?.launch(block = PreviousFutureTask(view = this@IxmeRioShortformDetailTypeView, previousFutureListener = previousFutureListener))
            }
        }
    }

    /**
     * Unmutes through the same LiveData path as setVolumeMuted.
     */
    internal val videoUnmutedCallback: (Unit) -> Unit = {
        setVolumeMuted(false)
    }
    internal val videoMutedCallback: (Unit) -> Unit = VideoMutedCallback(context = context, view = this)

    /**
     * Backed by LiveData and false until set. This file reads it only in the submission callback,
     * so a change shows on the back button after the next list submission.
     */
    internal var isVisibleBackButton: Boolean
        get() = visibleBackButtonLiveData.value ?: false
        set(value) {
            visibleBackButtonLiveData.value = value
        }
}
