/*
 * Loads short-form items from the search service and publishes them through LiveData, with
 * `currentList` kept as a plain mutable copy of the latest `_list` value. It supports three ways
 * of loading. The server-paged way starts with `shorts(...)` and is continued by `more(count,
 * finite)`, which sends back the stored `reference` cursor while `hasMore` is true. A response
 * fetched elsewhere can be adopted with no network call. In id-list mode, a known list of ids is
 * split around a current id, and windows of five ids are fetched forward by `moreInternal` and
 * backward by `previousInternal`. `_loading` blocks re-entry for the server-paged loads, while the
 * two id-window loaders each use their own atomic lock.
 */
package cloud.ixmerio.sdk.shorts

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.utils.IxmeRioBaseViewModel
import cloud.ixmerio.sdk.network.IxmeRioEvent
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.IxmeRioShortformService
import cloud.ixmerio.sdk.network.request.IxmeRioShortformCollectionRequest
import cloud.ixmerio.sdk.network.request.IxmeRioShortformEventTraceRequest
import cloud.ixmerio.sdk.network.request.IxmeRioShortformTagSearchOperator
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionResponse
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class IxmeRioShortformViewModel(lifeCycle: Lifecycle, internal val searchService: IxmeRioShortformService) : IxmeRioBaseViewModel(lifeCycle) {

    /**
     * Observers see this as the busy flag, and `shorts` and `more` return early while it is true.
     */
    internal val _loading = MutableLiveData<Boolean>()
    internal val _error = MutableLiveData<Throwable>()
    internal val _initializeSuccess = MutableLiveData<IxmeRioShortformCollectionResponse>()
    internal val _currentIdLiveData = MutableLiveData<String>()
    internal val _moreSuccess = MutableLiveData<IxmeRioShortformCollectionResponse>()
    internal val _previousSuccess = MutableLiveData<IxmeRioShortformCollectionResponse>()
    internal val _initializeError = MutableLiveData<Boolean>()
    /**
     * Every method that changes `_list` then clears and refills `currentList` from it, so the two
     * always hold the same items once a load has finished.
     */
    internal val _list = MutableLiveData<List<IxmeRioShortformData>>()
    val currentList: MutableList<IxmeRioShortformData> = mutableListOf();

    val loading: LiveData<Boolean> get() = _loading
    val error: LiveData<Throwable> get() = _error
    val initializeSuccess: LiveData<IxmeRioShortformCollectionResponse> get() = _initializeSuccess
    val currentIdLiveData: LiveData<String> get() = _currentIdLiveData
    val moreSuccess: LiveData<IxmeRioShortformCollectionResponse> get() = _moreSuccess
    val previousSuccess: LiveData<IxmeRioShortformCollectionResponse> get() = _previousSuccess
    val initializeError: LiveData<Boolean> get() = _initializeError
    val list: LiveData<List<IxmeRioShortformData>> get() = _list

    /**
     * Cursor state from the last collection or related response; `more()` sends `reference` back
     * and does nothing once `hasMore` is false.
     */
    internal var hasMore = false
    internal var reference: String? = null
    /**
     * When non-null, both `shorts` and `more` query the related endpoint first; `shuffle` is sent
     * to both endpoints.
     */
    internal var relatedData: IxmeRioShortformRelatedData? = null
    internal var shuffle = false

    /**
     * Query filters are stored here so that `more()` can repeat the same collection query for the
     * next page.
     */
    internal var shortsCollectionId: String? = null
    internal var detailInfo: Boolean? = null

    internal var hashTags: List<String>? = null
    internal var tagSearchOperator: IxmeRioShortformTagSearchOperator? = null
    internal var brands: List<String>? = null
    internal var skus: List<String>? = null

    /**
     * The two locks are separate, so a backward load and a forward load can run at the same time;
     * each one clears `_loading` only if the other is idle.
     */
    private val previousLock = AtomicBoolean(false)
    private val moreLock = AtomicBoolean(false)

    /**
     * Ids not yet fetched in id-list mode: the previous list is used from its end, nearest to the
     * current item first, and the more list is used from its front.
     */
    internal val previousRemainedIds: MutableList<IxmeRioShortformIdData> = mutableListOf()
    internal val moreRemainedIds: MutableList<IxmeRioShortformIdData> = mutableListOf()

    fun shorts(
        shortsId: String? = null,
        shortsCollectionId: String? = null,
        count: Int = IxmeRioNetwork.shortsConfig?.sdk?.detailApiInitializeCount ?: CONST_PAGE_INIT_COUNT,
        detailInfo: Boolean?,
        finite: Boolean?,
        hashTags: List<String>?,
        tagSearchOperator: IxmeRioShortformTagSearchOperator?,
        brands: List<String>?,
        skus: List<String>?
    ) {
        // A second call while a load is running is dropped, and its arguments are not stored.
        if (_loading.value == true) {
            return
        }
        _loading.value = true
        this.shortsCollectionId = shortsCollectionId
        this.hashTags = hashTags
        this.tagSearchOperator = tagSearchOperator
        this.brands = brands
        this.skus = skus
        this.detailInfo = detailInfo

        viewModelScope.launch {
            try {
                // Cleared before the request, so a failed request leaves `more()` disabled.
                hasMore = false
                // The related request receives `shortsId` but not the collection id, tags, brands
                // or SKUs.
                val relatedResponse = relatedData?.let { relatedData ->
                    searchService.related(
                        IxmeRioCommon.getAccessKey(), relatedData.toRequest().copy(
                            shortsId = shortsId,
                            detailInfo = detailInfo,
                            finite = finite,
                            shuffle = shuffle,
                            count = count
                        )
                    )
                }

                // Falls back to the collection query when `relatedData` is null or the related
                // call returned null.
                val collectionResponse = relatedResponse ?: let {
                    searchService.collection(
                        IxmeRioCommon.getAccessKey(), IxmeRioShortformCollectionRequest(
                            shortsId = shortsId,
                            shortsCollectionId = shortsCollectionId,
                            tags = hashTags,
                            brands = brands,
                            skus = skus,
                            tagSearchOperator = tagSearchOperator,
                            finite = finite,
                            shuffle = shuffle,
                            count = count
                        )
                    )
                }
                _initializeSuccess.value = collectionResponse
                // The first returned item becomes current; an empty or null list publishes null.
                _currentIdLiveData.value = collectionResponse?.shortsList?.firstOrNull()?.shortsId
                _list.value = collectionResponse?.shortsList

                currentList.clear()
                currentList.addAll(_list.value ?: emptyList())

                // A null response counts as having nothing more to load.
                hasMore = collectionResponse?.hasMore == true
                reference = collectionResponse?.reference

            } catch (exception: Exception) {
                // Only the initial loads raise `_initializeError`; paging failures report through
                // `_error` alone.
                _error.value = exception
                _initializeError.value = true
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Adopts an already fetched response at once, with no coroutine and no `_loading` check. A
     * null `collectionData` clears every filter and sets `shuffle` to false. `detailInfo` and
     * `relatedData` are left unchanged.
     */
    fun shorts(collectionData: IxmeRioShortformCollectionData?, response: IxmeRioShortformCollectionResponse) {
        shortsCollectionId = collectionData?.shortsCollectionId
        hashTags = collectionData?.tags
        tagSearchOperator = collectionData?.tagSearchOperator
        brands = collectionData?.brands
        skus = collectionData?.skus
        shuffle = collectionData?.shuffle == true
        _initializeSuccess.value = response
        _currentIdLiveData.value = response.shortsList?.firstOrNull()?.shortsId
        _list.value = response.shortsList ?: emptyList()

        currentList.clear()
        currentList.addAll(_list.value ?: emptyList())

        hasMore = response.hasMore
        reference = response.reference

    }

    fun shorts(shortformIds: List<IxmeRioShortformIdData>?, currentId: String?) {
        // An empty or null id list resets the view at once, even while a load is running.
        if (shortformIds.isNullOrEmpty()) {
            _list.value = emptyList()
            currentList.clear()
            previousRemainedIds.clear()
            moreRemainedIds.clear()
        } else {
            if (_loading.value == true) {
                return
            }
            _loading.value = true
            viewModelScope.launch {
                try {
                    // A `currentId` that is missing or null gives -1, which is clamped to 0, so
                    // loading starts at the head of the list.
                    val index = shortformIds.indexOfFirst { it.shortsId == currentId }
                    val safeIndex = index.coerceAtLeast(0)

                    val previousIds: MutableList<IxmeRioShortformIdData> = mutableListOf()
                    val moreIds: MutableList<IxmeRioShortformIdData> = mutableListOf()

                    previousRemainedIds.clear()
                    moreRemainedIds.clear()

                    // Example with a window of 5: for 12 ids with the current one at index 7, ids
                    // 0–6 come before it, so ids 2–6 are loaded and 0–1 are kept; ids 7–11 fill
                    // exactly one window, so nothing is left forward.
                    if (safeIndex > 0) {
                        val previousList = shortformIds.subList(0, safeIndex)
                        if (previousList.size >= CONST_PAGE_INTERNAL_COUNT) {
                            previousRemainedIds.addAll(previousList.subList(0, previousList.size - CONST_PAGE_INTERNAL_COUNT))
                            previousIds.addAll(
                                previousList.subList(
                                    previousList.size - CONST_PAGE_INTERNAL_COUNT,
                                    previousList.size
                                )
                            )
                        } else {
                            previousIds.addAll(previousList)
                        }
                        val moreList = shortformIds.subList(safeIndex, shortformIds.size)

                        // A forward slice of exactly five ids takes the else branch, which leaves
                        // an empty remainder.
                        if (moreList.size < CONST_PAGE_INTERNAL_COUNT) {
                            moreIds.addAll(moreList)
                        } else {
                            moreRemainedIds.addAll(moreList.subList(CONST_PAGE_INTERNAL_COUNT, moreList.size))
                            moreIds.addAll(moreList.subList(0, CONST_PAGE_INTERNAL_COUNT))
                        }

                    } else {
                        // When the current id is first or not found, only the first five ids are
                        // fetched and the rest wait in `moreRemainedIds`.
                        if (shortformIds.size >= CONST_PAGE_INTERNAL_COUNT) {
                            moreRemainedIds.addAll(shortformIds.subList(CONST_PAGE_INTERNAL_COUNT, shortformIds.size))
                            moreIds.addAll(shortformIds.subList(0, CONST_PAGE_INTERNAL_COUNT))
                        } else {
                            moreIds.addAll(shortformIds)
                        }
                    }

                    // The forward page is fetched first, so the current id is taken from the first
                    // item the service returns.
                    if (moreIds.isNotEmpty()) {
                        val shortsResponse = searchService.get(
                            IxmeRioCommon.getAccessKey(), moreIds.mapNotNull { it.shortsId })

                        _initializeSuccess.value = shortsResponse
                        _currentIdLiveData.value = shortsResponse?.shortsList?.firstOrNull()?.shortsId
                        // Each returned item gets back the payload of the id entry that matches
                        // it; an item with no matching id gets a null payload.
                        _list.value =
                            shortsResponse?.shortsList?.map { shortsData -> shortsData.copy(payload = moreIds.firstOrNull { it.shortsId == shortsData.shortsId }?.payload) }

                        currentList.clear()
                        currentList.addAll(_list.value ?: emptyList())
                    }

                    // The backward page is put in front of the forward page, so the list follows
                    // the order of the ids.
                    if (previousIds.isNotEmpty()) {

                        // If this request fails, the forward page published above stays in place
                        // and the error is still reported.
                        val shortsResponse = searchService.get(
                            IxmeRioCommon.getAccessKey(), previousIds.mapNotNull { it.shortsId })

                        _list.value =
                            (shortsResponse?.shortsList?.map { shortsData -> shortsData.copy(payload = previousIds.firstOrNull { it.shortsId == shortsData.shortsId }?.payload) }
                                ?: emptyList()) + (_list.value
                                ?: emptyList())

                        currentList.clear()
                        currentList.addAll(_list.value ?: emptyList())
                    }

                    if (moreIds.isEmpty() && previousIds.isEmpty()) {
                        _list.value = emptyList()
                        currentList.clear()
                    }

                } catch (exception: Exception) {
                    _error.value = exception
                    _initializeError.value = true
                } finally {
                    _loading.value = false
                }
            }
        }
    }


    /**
     * Replaces the list directly, with no request and no change to the cursor or the remaining
     * ids.
     */
    fun submitList(value: List<IxmeRioShortformData>) {
        _list.value = value
        currentList.clear();
        currentList.addAll(value);
    }

    /**
     * True while ids that come before the loaded window have not yet been fetched.
     */
    internal fun hasPreviousInternal(): Boolean {
        return previousRemainedIds.isNotEmpty()
    }

    /**
     * By default this reads the live `previousRemainedIds`; with an explicit list, the remainder
     * computed below replaces `previousRemainedIds` entirely.
     */
    internal fun previousInternal(
        shortformIds: List<IxmeRioShortformIdData> = previousRemainedIds,
        finallyCallback: (() -> Unit)? = null
    ) {
        // `getAndSet` returns the old value, so a call made while this direction is already
        // loading is dropped.
        if (previousLock.getAndSet(true)) {
            return
        }
        _loading.value = true
        viewModelScope.launch {
            try {
                // Taking a snapshot is needed because the default argument is the same list that
                // gets cleared below; without the copy, the sublist would read an emptied source.
                val currentIds = shortformIds.toList()

                // Load the last page of the remaining ids, placed before the current list
                val moreIds: MutableList<IxmeRioShortformIdData> = mutableListOf()
                // Example: with 7 ids remaining, ids 2–6 are fetched and put in front, and ids 0–1
                // stay remaining.
                if (currentIds.size >= CONST_PAGE_INTERNAL_COUNT) {
                    moreIds.addAll(currentIds.subList(currentIds.size - CONST_PAGE_INTERNAL_COUNT, currentIds.size))
                } else {
                    moreIds.addAll(currentIds)
                }
                val shortsResponse = searchService.get(
                    IxmeRioCommon.getAccessKey(), moreIds.mapNotNull { it.shortsId })

                // This local shadows the property, so the property is written through
                // this@IxmeRioShortformViewModel below.
                val currentList = _list.value ?: emptyList()

                _list.value =
                    (shortsResponse?.shortsList?.map { shortsData ->
                        shortsData.copy(payload = moreIds.firstOrNull { it.shortsId == shortsData.shortsId }?.payload)
                    } ?: emptyList()) + currentList
                this@IxmeRioShortformViewModel.currentList.clear()
                this@IxmeRioShortformViewModel.currentList.addAll(_list.value ?: emptyList())

                if (currentIds.size >= CONST_PAGE_INTERNAL_COUNT) {
                    previousRemainedIds.clear()
                    previousRemainedIds.addAll(currentIds.subList(0, currentIds.size - CONST_PAGE_INTERNAL_COUNT))
                } else {
                    previousRemainedIds.clear()
                }

            } catch (exception: Exception) {
                _error.value = exception
            } finally {
                // The lock stays held for 300 ms after each attempt, including failed ones, so
                // triggers that repeat inside that time are dropped.
                delay(300L)
                previousLock.set(false)
                // `_loading` stays true if the forward load still holds its lock.
                _loading.value = moreLock.get()
                // The callback runs after failures too, once the lock has been released.
                finallyCallback?.invoke()
            }
        }
    }

    /**
     * True while ids after the loaded window have not yet been fetched.
     */
    internal fun hasMoreInternal(): Boolean {
        return moreRemainedIds.isNotEmpty()
    }

    /**
     * This mirrors `previousInternal`, but it takes the front of the remaining ids and adds the
     * results after the current list.
     */
    internal fun moreInternal(
        shortformIds: List<IxmeRioShortformIdData> = moreRemainedIds,
        finallyCallback: (() -> Unit)? = null
    ) {
        if (moreLock.getAndSet(true)) {
            return
        }
        _loading.value = true
        viewModelScope.launch {
            try {
                // A snapshot for the same reason as the backward loader: the default argument is
                // cleared and refilled below.
                val currentIds = shortformIds.toList()

                // Load the first page of the remaining ids, appended after the current list
                val moreIds: MutableList<IxmeRioShortformIdData> = mutableListOf()
                // Example: with 12 ids remaining, ids 0–4 are fetched and added at the end, and
                // ids 5–11 stay remaining.
                if (currentIds.size >= CONST_PAGE_INTERNAL_COUNT) {
                    moreIds.addAll(currentIds.subList(0, CONST_PAGE_INTERNAL_COUNT))
                } else {
                    moreIds.addAll(currentIds)
                }
                val shortsResponse = searchService.get(
                    IxmeRioCommon.getAccessKey(), moreIds.mapNotNull { it.shortsId })


                _list.value =
                    (_list.value ?: emptyList()) + (shortsResponse?.shortsList?.map { shortsData ->
                        shortsData.copy(payload = moreIds.firstOrNull { it.shortsId == shortsData.shortsId }?.payload)
                    } ?: emptyList())
                currentList.clear()
                currentList.addAll(_list.value ?: emptyList())

                if (currentIds.size >= CONST_PAGE_INTERNAL_COUNT) {
                    moreRemainedIds.clear()
                    moreRemainedIds.addAll(currentIds.subList(CONST_PAGE_INTERNAL_COUNT, currentIds.size))
                } else {
                    moreRemainedIds.clear()
                }

            } catch (exception: Exception) {
                _error.value = exception
            } finally {
                delay(300L)
                moreLock.set(false)
                // `_loading` stays true if the backward load still holds its lock.
                _loading.value = previousLock.get()
                finallyCallback?.invoke()
            }
        }
    }


    /**
     * Forward loading from an explicit id list, gated by the caller's flag instead of `hasMore`;
     * the ids passed in replace `moreRemainedIds`.
     */
    internal fun more(shortformIds: List<IxmeRioShortformIdData>, hasMore: Boolean, finallyCallback: () -> Unit) {
        if (hasMore.not()) {
            return
        }
        moreInternal(shortformIds, finallyCallback)
    }

    /**
     * Backward loading from an explicit id list; its flag parameter is named `hasMore` but applies
     * to the previous direction, and the ids passed in replace `previousRemainedIds`.
     */
    internal fun previous(shortformIds: List<IxmeRioShortformIdData>, hasMore: Boolean, finallyCallback: () -> Unit) {
        if (hasMore.not()) {
            return
        }
        previousInternal(shortformIds, finallyCallback)
    }

    /**
     * Continues server paging with the stored filters and `reference`. The page size comes from
     * the pagination count in the config, or 10 when that is absent.
     */
    internal fun more(
        count: Int = IxmeRioNetwork.shortsConfig?.sdk?.detailApiPaginationCount ?: CONST_PAGE_MORE_COUNT,
        finite: Boolean = false
    ) {
        // Nothing happens until an initial load has reported `hasMore` as true.
        if (hasMore.not()) {
            return
        }
        if (_loading.value == true) {
            return
        }
        _loading.value = true
        viewModelScope.launch {
            try {
                // The next page is asked for with the cursor alone; no `shortsId` is sent.
                val relatedResponse = relatedData?.let { relatedData ->
                    searchService.related(
                        IxmeRioCommon.getAccessKey(), relatedData.toRequest().copy(
                            detailInfo = detailInfo,
                            finite = finite,
                            shuffle = shuffle,
                            reference = reference,
                            count = count
                        )
                    )
                }
                val collectionResponse = relatedResponse ?: let {
                    searchService.collection(
                        IxmeRioCommon.getAccessKey(), IxmeRioShortformCollectionRequest(
                            shortsCollectionId = shortsCollectionId,
                            tags = hashTags,
                            brands = brands,
                            skus = skus,
                            tagSearchOperator = tagSearchOperator,
                            finite = finite,
                            shuffle = shuffle,
                            reference = reference,
                            count = count
                        )
                    )
                }

                // Published before the list is extended, so observers of `moreSuccess` still see
                // the old `_list`.
                _moreSuccess.value = collectionResponse

                // The new page is added after the items already loaded.
                _list.value = (_list.value ?: emptyList()) + (collectionResponse?.shortsList ?: emptyList())
                currentList.clear()
                currentList.addAll(_list.value ?: emptyList())

                // If an exception is thrown, `hasMore` and `reference` keep their earlier values,
                // so the same page can be asked for again.
                hasMore = collectionResponse?.hasMore == true
                reference = collectionResponse?.reference

            } catch (exception: Exception) {
                _error.value = exception
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Sends an event trace for the short-form content.
     *
     * @param srn The resource name.
     * @param eventName The name of the event.
     * @param eventType The type of the event.
     * @param eventCategory The category of the event.
     * @param createdAt The timestamp when the event was created (default is the current time).
     * @param env The environment for the event (default is "SDK").
     * @param osType The operating system type (default is "a").
     * @param ixmerioSessionId The session ID for the IxmeRio session (optional).
     * @param referrer The referrer for the event (optional).
     * @param values The list of values associated with the event (optional).
     */
    fun sendEventTrace(
        srn: String?,
        eventName: String?,
        eventType: String?,
        eventCategory: String?,
        createdAt: Long = System.currentTimeMillis(),
        env: String? = "SDK",
        osType: String? = "a",
        ixmerioSessionId: String? = null,
        referrer: String? = null,
        values: List<String>? = null
    ) {
        // Hands the trace straight to `IxmeRioEvent` and uses none of the view-model's paging
        // state.
        IxmeRioEvent.sendShortformEventTrace(
            IxmeRioShortformEventTraceRequest(
                srn = srn,
                eventName = eventName,
                eventType = eventType,
                eventCategory = eventCategory,
                createdAt = createdAt,
                env = env,
                osType = osType,
                ixmerioSessionId = ixmerioSessionId,
                referrer = referrer,
                values = values
            )
        )
    }

    /**
     * Page sizes: 3 and 10 are used only when the config gives no initial or pagination count; 5
     * is the fixed id-window size.
     */
    companion object {
        private const val CONST_PAGE_INIT_COUNT = 3
        private const val CONST_PAGE_MORE_COUNT = 10
        private const val CONST_PAGE_INTERNAL_COUNT = 5
    }

}
