/*
 * Loads shortform collections from the search service and publishes them through LiveData for
 * observers. shorts() fetches a first page and replaces the list, while more() appends the next
 * page using the reference cursor and hasMore flag kept from the previous response. Both share the
 * loading flag, so only one request runs at a time, and both keep currentList as a mutable copy of
 * the published list.
 */
package cloud.ixmerio.sdk.shorts

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.utils.IxmeRioBaseViewModel
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.IxmeRioShortformService
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import kotlinx.coroutines.launch

internal class IxmeRioShortformViewModel(
    lifecycle: Lifecycle,
    private val searchService: IxmeRioShortformService
) : IxmeRioBaseViewModel(lifecycle) {

    companion object {
        /**
         * Fallback page sizes, used only when the shorts config supplies no count.
         */
        private const val CONST_PAGE_INIT_COUNT = 3
        private const val CONST_PAGE_MORE_COUNT = 10
    }

    private val _loading: MutableLiveData<Boolean> = MutableLiveData()
    val loading: LiveData<Boolean> get() = _loading

    private  val _error: MutableLiveData<Throwable> = MutableLiveData()
    val error: LiveData<Throwable> get() = _error

    private val _initializeSuccess:  MutableLiveData<List<IxmeRioShortformData>> = MutableLiveData()
    val initializeSuccess: LiveData<List<IxmeRioShortformData>> get() = _initializeSuccess

    private val _initializeError: MutableLiveData<Boolean> = MutableLiveData()
    val initializeError: LiveData<Boolean> get() = _initializeError

    private val _list: MutableLiveData<List<IxmeRioShortformData>> = MutableLiveData()
    val list: LiveData<List<IxmeRioShortformData>> get() = _list

    /**
     * Rebuilt from list after every successful load; submitList does not touch it.
     */
    val currentList: MutableList<IxmeRioShortformData> = mutableListOf()

    var hasMore: Boolean = false
    /**
     * Cursor from the last response, sent by more() to fetch the following page.
     */
    var reference: String? = null

    fun shorts( shortsId:String? = null, shortsSrn: String? = null, count:Int = IxmeRioNetwork.shortsConfig?.sdk?.detailApiInitializeCount?: CONST_PAGE_INIT_COUNT, finite: Boolean?=null ){
        // Re-entry guard: a call made while a request is in flight is dropped, not queued.
        if( _loading.value == true){
            return
        }
        _loading.value = true
        viewModelScope.launch {
            // Cleared first so a failed initial load leaves more() disabled.
            hasMore = false
            try {
                val response: IxmeRioShortformCollectionData = searchService.shortformCollection(
                    IxmeRioCommon.accessKey, shortId = shortsId, shortsSrn = shortsSrn, count = count, finite = finite,
                )
                // Both streams get the same first page; initializeSuccess fires only here, never
                // from more().
                _initializeSuccess.value = response.shortsList
                _list.value = response.shortsList
                currentList.clear()
                currentList.addAll(_list.value ?: emptyList())
                hasMore = response.hasMore
                reference = response.reference
            } catch (e: Exception) {
                _error.value = e
                _initializeError.value = true
            } finally {
                // Runs after success or failure, so the next shorts() or more() call is always
                // allowed.
                _loading.value = false
            }
        }
    }

    /**
     * Replaces only the published list; currentList, hasMore and reference stay as they were.
     */
    fun submitList(value:List<IxmeRioShortformData>){
        _list.value = value
    }

    fun more(count:Int = IxmeRioNetwork.shortsConfig?.sdk?.detailApiPaginationCount ?: CONST_PAGE_MORE_COUNT, finite: Boolean = false){
        if( !hasMore ){
            return
        }
        if( _loading.value == true ){
            return
        }
        _loading.value = true
        viewModelScope.launch {
            try {
                val response: IxmeRioShortformCollectionData = searchService.shortformCollection(
                    IxmeRioCommon.accessKey, reference = reference, count = count, finite = finite,
                )
                // Appends to the current value, e.g. 3 items plus a page of 10 gives 13.
                val newList = _list.value?.toMutableList() ?: mutableListOf()
                newList.addAll(response.shortsList ?: emptyList())
                _list.value = newList
                currentList.clear()
                currentList.addAll(_list.value ?: emptyList())
                hasMore = response.hasMore
                reference = response.reference
            } catch (e: Exception) {
                // On failure, list, hasMore and reference stay unchanged, so a retry requests the
                // same page.
                _error.value = e
            } finally {
                _loading.value = false
            }
        }
    }
}
