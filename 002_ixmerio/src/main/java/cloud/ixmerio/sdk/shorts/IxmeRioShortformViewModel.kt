/*
 * Loads a feed of short-form items from a search service and keeps the visible list in two synced
 * forms: the observable list and the plain currentList. Its shorts overloads start a feed in one
 * of three ways: a filtered query (related or collection request), a response fetched elsewhere,
 * or an explicit id list that is split into pages of five on the client. The query path stores its
 * filters, hasMore and reference so the parameterless more() can request the next server page. The
 * id path fills two queues of ids not yet loaded, which previousInternal and moreInternal drain
 * backward and forward under separate locks.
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

/**
 * The lifecycle is handed to the base class. Every fetch goes through searchService with the
 * shared access key, and results are written on the coroutine that issued them.
 */
class IxmeRioShortformViewModel(lifeCycle: Lifecycle, private val searchService: IxmeRioShortformService) :
    IxmeRioBaseViewModel(lifeCycle) {
    /**
     * Serves both as the UI spinner state and as the re-entry guard for the query-based shorts and
     * more(); the id-based pagers instead set it from their lock flags.
     */
    private val _loading = MutableLiveData<Boolean>()
    private val _error = MutableLiveData<Throwable>()
    private val _initializeSuccess = MutableLiveData<IxmeRioShortformCollectionResponse>()
    /**
     * Set to the id of the first item in each initial response, or null if that response has no
     * items.
     */
    private val _currentIdLiveData = MutableLiveData<String?>()
    private val _moreSuccess = MutableLiveData<IxmeRioShortformCollectionResponse>()
    private val _previousSuccess = MutableLiveData<IxmeRioShortformCollectionResponse>()
    private val _initializeError = MutableLiveData<Boolean>()
    /**
     * The full displayed list; each write to it in this class is followed by clearing and
     * refilling currentList.
     */
    private val _list = MutableLiveData<List<IxmeRioShortformData>>()

    val loading: LiveData<Boolean> = _loading
    val error: LiveData<Throwable> = _error
    val initializeSuccess: LiveData<IxmeRioShortformCollectionResponse> = _initializeSuccess
    val currentIdLiveData: LiveData<String?> = _currentIdLiveData
    val moreSuccess: LiveData<IxmeRioShortformCollectionResponse> = _moreSuccess
    val previousSuccess: LiveData<IxmeRioShortformCollectionResponse> = _previousSuccess
    val initializeError: LiveData<Boolean> = _initializeError
    val list: LiveData<List<IxmeRioShortformData>> = _list
    /**
     * Synchronous copy of _list, rebuilt after every list update here. It is a mutable list, so
     * outside changes survive only until the next update.
     */
    val currentList = mutableListOf<IxmeRioShortformData>()

    /**
     * Paging cursor from the last collection or related response. more() does nothing while
     * hasMore is false and sends reference to continue from there.
     */
    internal var hasMore: Boolean = false
    internal var reference: String? = null

    /**
     * When non-null, shorts and more() call the related endpoint with a request built from this
     * object instead of a collection request.
     */
    internal var relatedData: IxmeRioShortformRelatedData? = null

    /**
     * Sent with every related and collection request; only the response-based shorts overload
     * resets it, defaulting to false.
     */
    internal var shuffle: Boolean = false

    /**
     * Filters from the last initial load, kept so more() repeats the same query; detailInfo
     * reaches only related requests.
     */
    private var shortsCollectionId: String? = null
    private var detailInfo: Boolean? = null
    private var hashTags: List<String>? = null
    private var tagSearchOperator: IxmeRioShortformTagSearchOperator? = null
    private var brands: List<String>? = null
    private var skus: List<String>? = null

    /**
     * The initial page size comes from the SDK config, or 3 if the config has none. The filters
     * are stored before the request starts, so they are kept even if the request fails.
     */
    fun shorts(
        shortsId: String? = null,
        shortsCollectionId: String? = null,
        count: Int = IxmeRioNetwork.shortsConfig?.sdk?.detailApiInitializeCount
            ?: CONST_PAGE_INIT_COUNT,
        detailInfo: Boolean?,
        finite: Boolean?,
        hashTags: List<String>?,
        tagSearchOperator: IxmeRioShortformTagSearchOperator?,
        brands: List<String>?,
        skus: List<String>?
    ) {
        // A second call while a load is running is dropped silently, not queued.
        if (_loading.value == true) return
        this._loading.value = true
        this.shortsCollectionId = shortsCollectionId
        this.hashTags = hashTags
        this.tagSearchOperator = tagSearchOperator
        this.brands = brands
        this.skus = skus
        this.detailInfo = detailInfo
        viewModelScope.launch {
            // Cleared before the request, so a failed initial load leaves more() disabled until a
            // later load succeeds.
            hasMore = false
            try {
                // The related request carries shortsId and the paging options but none of the
                // stored collection filters. Those filters are used only when relatedData is null.
                val response = (relatedData?.let {
                    searchService.related(
                        accessKey = IxmeRioCommon.accessKey,
                        request = it.toRequest().copy(
                            shortsId = shortsId,
                            detailInfo = detailInfo,
                            finite = finite,
                            shuffle = shuffle,
                            count = count
                        )
                    )
                } ?: searchService.collection(
                    accessKey = IxmeRioCommon.accessKey,
                    request = IxmeRioShortformCollectionRequest(
                        shortsId = shortsId,
                        shortsCollectionId = shortsCollectionId,
                        hashTags = hashTags,
                        tagSearchOperator = tagSearchOperator,
                        brands = brands,
                        skus = skus,
                        finite = finite,
                        shuffle = shuffle,
                        count = count
                    )
                )).also {
                    // initializeSuccess is published before the list, so observers of it see the
                    // new response before list observers see the new items.
                    _initializeSuccess.value = it
                    _currentIdLiveData.value = it.shortsList?.firstOrNull()?.shortsId
                    // Unlike the response-based overload, a null shortsList leaves _list null
                    // here; currentList then ends up empty.
                    _list.value = it.shortsList
                    currentList.clear()
                    currentList.addAll(_list.value ?: emptyList())
                    hasMore = it.hasMore
                    this@IxmeRioShortformViewModel.reference = it.reference
                }
            } catch (e: Exception) {
                // Failure goes to both error and initializeError; the existing list and
                // currentList are left unchanged.
                _error.value = e
                _initializeError.value = true
            } finally {
                // Reset in finally, so a call made after a failure runs again and is not blocked
                // by the guard.
                _loading.value = false
            }
        }
    }

    /**
     * Adopts a response fetched elsewhere without any network call or loading check. The stored
     * filters, hasMore and reference are restored so a later more() continues this feed;
     * detailInfo keeps its previous value.
     */
    fun shorts(
        collectionData: IxmeRioShortformCollectionData?,
        response: IxmeRioShortformCollectionResponse
    ) {
        this.shortsCollectionId = collectionData?.shortsCollectionId
        this.hashTags = collectionData?.tags
        this.tagSearchOperator = collectionData?.tagSearchOperator
        this.brands = collectionData?.brands
        this.skus = collectionData?.skus
        this.shuffle = collectionData?.shuffle ?: false
        response.let {
            _initializeSuccess.value = it
            _currentIdLiveData.value = it.shortsList?.firstOrNull()?.shortsId
            // A null shortsList becomes an empty list here, so observers never receive null from
            // this path.
            _list.value = it.shortsList ?: emptyList()
            currentList.clear()
            currentList.addAll(_list.value ?: emptyList())
            hasMore = it.hasMore
            this@IxmeRioShortformViewModel.reference = it.reference
        }
    }

    /**
     * Client-side paging over a fixed id list. Ids are fetched in pages of
     * CONST_PAGE_INTERNAL_COUNT around currentId, and the rest are queued for previousInternal and
     * moreInternal.
     */
    fun shorts(shortformIds: List<IxmeRioShortformIdData>?, currentId: String?) {
        // An empty or null id list clears the display and both queues right away, without touching
        // the loading flag.
        if (shortformIds.isNullOrEmpty()) {
            _list.value = listOf()
            currentList.clear()
            previousRemainedIds.clear()
            moreRemainedIds.clear()
            return
        }

        // Checked only after the empty case, so clearing works even while a load is running.
        if (_loading.value == true) return
        this._loading.value = true

        viewModelScope.launch {
            try {
                // If currentId is null or not in the list, indexOfFirst gives -1 and it is coerced
                // to 0, so paging starts at the first id.
                val currentIndex = shortformIds.indexOfFirst { it.shortsId == currentId }.coerceAtLeast(0)
                val remainedIds = mutableListOf<IxmeRioShortformIdData>()
                val currentIds = mutableListOf<IxmeRioShortformIdData>()

                // Splits the ids around the current one into a page before it and a page starting at it;
                // the rest is kept for later paging.
                fun initialize() {
                    // The queues are cleared first, so a new id list replaces any paging state
                    // left from an earlier one.
                    previousRemainedIds.clear()
                    moreRemainedIds.clear()

                    // Example with 12 ids and current index 7: the 7 earlier ids give display ids
                    // 2..6 into remainedIds and leave ids 0..1 in previousRemainedIds. The 5 ids
                    // from index 7 fill currentIds with ids 7..11, and moreRemainedIds stays
                    // empty.
                    if (currentIndex > 0) {
                        val previousList = shortformIds.subList(0, currentIndex)
                        if (previousList.size >= CONST_PAGE_INTERNAL_COUNT) {
                            val display =
                                previousList.subList(previousList.size - CONST_PAGE_INTERNAL_COUNT, previousList.size)
                            previousRemainedIds.addAll(previousList.subList(0, previousList.size - CONST_PAGE_INTERNAL_COUNT))
                            remainedIds.addAll(display)
                        } else {
                            remainedIds.addAll(previousList)
                        }

                        val moreList = shortformIds.subList(currentIndex, shortformIds.size)
                        if (moreList.size >= CONST_PAGE_INTERNAL_COUNT) {
                            val display = moreList.subList(0, CONST_PAGE_INTERNAL_COUNT)
                            moreRemainedIds.addAll(moreList.subList(CONST_PAGE_INTERNAL_COUNT, moreList.size))
                            currentIds.addAll(display)
                        } else {
                            currentIds.addAll(moreList)
                        }
                    } else {
                        // When the current item is the first id, up to five ids are shown from the
                        // start and everything after them is queued forward.
                        if (shortformIds.size < CONST_PAGE_INTERNAL_COUNT) {
                            currentIds.addAll(shortformIds)
                        } else {
                            val display = shortformIds.subList(0, CONST_PAGE_INTERNAL_COUNT)
                            moreRemainedIds.addAll(shortformIds.subList(CONST_PAGE_INTERNAL_COUNT, shortformIds.size))
                            currentIds.addAll(display)
                        }
                    }
                }
                
                // Must run before the fetches, because it fills currentIds and remainedIds, which
                // decide what is requested.
                initialize()
                // The page starting at the current item is fetched and published first. Each
                // item's payload is copied from the first id entry with the same shortsId, and
                // items with no match get a null payload.
                if (currentIds.isNotEmpty()) {
                    searchService.get(IxmeRioCommon.accessKey, currentIds.map { it.shortsId })
                        .let {
                            this@IxmeRioShortformViewModel._initializeSuccess.value = it
                            this@IxmeRioShortformViewModel._currentIdLiveData.value = it.shortsList?.firstOrNull()?.shortsId
                            this@IxmeRioShortformViewModel._list.value = it.shortsList?.map { response ->
                                response.copy(payload = currentIds.firstOrNull { id -> id.shortsId == response.shortsId }?.payload)
                            }
                            this@IxmeRioShortformViewModel.currentList.clear()
                            this@IxmeRioShortformViewModel.currentList.addAll(this@IxmeRioShortformViewModel._list.value ?: emptyList())
                        }
                }

                // The preceding page is fetched second and placed before the current page, so the
                // list follows id order. initializeSuccess and the current id are not changed by
                // this step.
                if (remainedIds.isNotEmpty()) {
                    searchService.get(IxmeRioCommon.accessKey, remainedIds.map { it.shortsId })
                        .let { response ->
                            this@IxmeRioShortformViewModel._list.value =
                                (response.shortsList?.map { response ->
                                    response.copy(payload = remainedIds.firstOrNull { it.shortsId == response.shortsId }?.payload)
                                } ?: emptyList()) + (this@IxmeRioShortformViewModel._list.value ?: emptyList())
                            this@IxmeRioShortformViewModel.currentList.clear()
                            this@IxmeRioShortformViewModel.currentList.addAll(this@IxmeRioShortformViewModel._list.value ?: emptyList())
                        }
                }
                if(currentIds.isEmpty() && remainedIds.isEmpty()) {
                    this@IxmeRioShortformViewModel._list.value = listOf()
                    this@IxmeRioShortformViewModel.currentList.clear()
                }
            }catch (e: Exception){
                _error.value = e
                _initializeError.value = true
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Replaces the list outright. hasMore, reference and both id queues are left unchanged.
     */
    fun submitList(value: List<IxmeRioShortformData>) {
        _list.value = value
        currentList.clear()
        currentList.addAll(value)
    }

    /**
     * Separate flags let a backward and a forward load run together, while each direction ignores
     * new calls until 300 ms after its own load finishes.
     */
    private val previousLock = AtomicBoolean(false)
    private val moreLock = AtomicBoolean(false)
    /**
     * Ids not yet loaded, in feed order. The previous queue is used from its end (nearest the top
     * of the list) and the more queue from its start.
     */
    private val previousRemainedIds = mutableListOf<IxmeRioShortformIdData>()
    private val moreRemainedIds = mutableListOf<IxmeRioShortformIdData>()

    internal fun hasPreviousInternal(): Boolean {
        return previousRemainedIds.isNotEmpty()
    }
    /**
     * Loads up to five ids before the current top of the list and prepends them. It uses
     * previousRemainedIds by default and does not check _loading, only its own lock.
     */
    internal fun previousInternal(
        shortformIds: List<IxmeRioShortformIdData> = previousRemainedIds,
        finallyCallback: (() -> Unit)? = null
    ) {
        if(previousLock.getAndSet(true)) return
        this._loading.value = true
        viewModelScope.launch {
            try {
                val usedIds = mutableListOf<IxmeRioShortformIdData>()
                // A snapshot is needed because shortformIds is often previousRemainedIds itself.
                // That list is cleared below before its leftover part is added back.
                val ids = shortformIds.toList()

                // Example with 7 queued ids: ids 2..6 are loaded and ids 0..1 stay queued. With 3
                // or fewer ids, all of them are loaded and the queue becomes empty.
                if(ids.size >= CONST_PAGE_INTERNAL_COUNT) {
                    usedIds.addAll(ids.subList(ids.size -  CONST_PAGE_INTERNAL_COUNT, ids.size))
                } else {
                    usedIds.addAll(ids)
                }

                searchService.get(
                    accessKey = IxmeRioCommon.accessKey,
                    shortsIds = usedIds.map { it.shortsId }
                ).let { response ->
                    _list.value =
                        (response.shortsList?.map { response ->
                            response.copy(payload = usedIds.firstOrNull { it.shortsId == response.shortsId }?.payload)
                        } ?: listOf()) + (list.value ?: listOf())
                    currentList.clear()
                    currentList.addAll(_list.value ?: emptyList())
                }

                // The queue is trimmed only after a successful fetch, so a failed load retries the
                // same ids. An explicit list passed in still replaces the queue with its own
                // leftovers.
                if(ids.size >= CONST_PAGE_INTERNAL_COUNT) {
                    previousRemainedIds.clear()
                    previousRemainedIds.addAll(ids.subList(0, ids.size - CONST_PAGE_INTERNAL_COUNT))
                } else {
                    previousRemainedIds.clear()
                }
            } catch (e: Exception) {
                _error.value = e
            } finally {
                // The lock is held 300 ms longer to space out repeated scroll triggers. loading
                // stays true while the forward lock is still held, and the callback runs even
                // after a failure.
                delay(300)
                previousLock.set(false)
                _loading.value = moreLock.get()
                finallyCallback?.invoke()
            }
        }
    }
    internal fun hasMoreInternal(): Boolean {
        return moreRemainedIds.isNotEmpty()
    }
    /**
     * Forward counterpart of previousInternal: it appends up to five ids from the front of the
     * queue, by default moreRemainedIds.
     */
    internal fun moreInternal(
        shortformIds: List<IxmeRioShortformIdData> = moreRemainedIds,
        finallyCallback: (() -> Unit)? = null
    ) {
        if(moreLock.getAndSet(true)) return
        this._loading.value = true
        viewModelScope.launch {
            try {
                val usedIds = mutableListOf<IxmeRioShortformIdData>()
                val ids = shortformIds.toList()

                if(ids.size >= CONST_PAGE_INTERNAL_COUNT) {
                    // Example with 12 queued ids: ids 0..4 are loaded now and ids 5..11 stay
                    // queued.
                    usedIds.addAll(ids.subList(0, CONST_PAGE_INTERNAL_COUNT))
                } else {
                    usedIds.addAll(ids)
                }

                searchService.get(
                    accessKey = IxmeRioCommon.accessKey,
                    shortsIds = usedIds.map { it.shortsId }
                ).let { response ->
                    _list.value = (list.value ?: listOf()) +
                            (response.shortsList?.map { response ->
                                response.copy(payload = usedIds.firstOrNull { it.shortsId == response.shortsId }?.payload)
                            } ?: emptyList())
                    currentList.clear()
                    currentList.addAll(_list.value ?: emptyList())
                }
                // As in the backward direction, an explicit list passed in replaces the queue with
                // whatever follows its first five ids.
                if(ids.size >= CONST_PAGE_INTERNAL_COUNT) {
                    moreRemainedIds.clear()
                    moreRemainedIds.addAll(ids.subList(CONST_PAGE_INTERNAL_COUNT, ids.size))
                } else {
                    moreRemainedIds.clear()
                }
            } catch (e: Exception) {
                _error.value = e
            } finally {
                // Same 300 ms hold as the backward path; loading reflects whether the backward
                // lock is still held.
                delay(300)
                moreLock.set(false)
                _loading.value = previousLock.get()
                finallyCallback?.invoke()
            }
        }
    }

    /**
     * The caller decides whether paging is allowed. The given ids go straight to moreInternal, so
     * the callback does not run when hasMore is false or when a forward load is already locked.
     */
    internal fun more(shortformIds: List<IxmeRioShortformIdData>, hasMore: Boolean, finallyCallback: () -> Unit) {
        if(!hasMore) return
        moreInternal(shortformIds, finallyCallback)
    }
    internal fun previous(shortformIds: List<IxmeRioShortformIdData>, hasMore: Boolean, finallyCallback: () -> Unit) {
        if(!hasMore) return
        previousInternal(shortformIds, finallyCallback)
    }

    /**
     * Cursor-based forward paging for the query path. The page size comes from the SDK config, or
     * 10 if the config has none, and finite defaults to false.
     */
    internal fun more(
        count: Int = IxmeRioNetwork.shortsConfig?.sdk?.detailApiPaginationCount
            ?: CONST_PAGE_MORE_COUNT,
        finite: Boolean = false
    ) {
        // Does nothing until an initial query load has set hasMore, and is blocked by any running
        // query load.
        if (!hasMore) return
        if (_loading.value == true) return
        this._loading.value = true
        viewModelScope.launch {
            try {
                // The same endpoint choice as the initial load, sending the stored reference
                // instead of a shortsId so the server continues the same feed.
                val response = (relatedData?.let {
                    searchService.related(
                        accessKey = IxmeRioCommon.accessKey,
                        request = it.toRequest().copy(
                            detailInfo = detailInfo,
                            finite = finite,
                            shuffle = shuffle,
                            reference = reference,
                            count = count
                        )
                    )
                } ?: searchService.collection(
                    accessKey = IxmeRioCommon.accessKey,
                    request = IxmeRioShortformCollectionRequest(
                        shortsCollectionId = shortsCollectionId,
                        hashTags = hashTags,
                        tagSearchOperator = tagSearchOperator,
                        brands = brands,
                        skus = skus,
                        finite = finite,
                        shuffle = shuffle,
                        reference = reference,
                        count = count
                    )
                )).also {
                    // New items are appended, and the cursor moves forward only after a successful
                    // response.
                    _moreSuccess.value = it
                    _list.value = (list.value ?: emptyList()) + (it.shortsList ?: emptyList())
                    currentList.clear()
                    currentList.addAll(_list.value ?: emptyList())
                    hasMore = it.hasMore
                    reference = it.reference
                }
            } catch (e: Exception) {
                // On failure hasMore and reference stay as they were, so the next call asks for
                // the same page again; initializeError is not raised here.
                _error.value = e
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Builds a trace request from the arguments and passes it to IxmeRioEvent without using any
     * view model state. The timestamp defaults to the current time in milliseconds, and env and
     * osType have fixed defaults.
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
        IxmeRioEvent.sendShortformEventTrace(
            IxmeRioShortformEventTraceRequest(
                srn = srn,
                eventName = eventName,
                eventType = eventType,
                eventCategory = eventCategory,
                timeStamp = createdAt,
                environment = env,
                osType = osType,
                ixmerioSessionId = ixmerioSessionId,
                urlReferrer = referrer,
                keyValue = values
            )
        )
    }

    /**
     * The initial and more page sizes are used only when the SDK config does not supply detail API
     * counts. The internal count is the page size of the id-list paging.
     */
    companion object {
        private const val CONST_PAGE_INIT_COUNT = 3
        private const val CONST_PAGE_MORE_COUNT = 10
        private const val CONST_PAGE_INTERNAL_COUNT = 5
    }
}
