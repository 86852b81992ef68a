/*
 * Loads the first page of shorts into the view model. It asks the search service for related
 * shorts when relatedData is set, otherwise for a collection filtered by id, tags, brands and
 * SKUs. It then publishes the result to the observable state and the paging fields.
 */
package cloud.ixmerio.sdk.shorts

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.network.request.IxmeRioShortformCollectionRequest
import cloud.ixmerio.sdk.network.request.IxmeRioShortformTagSearchOperator

internal suspend fun IxmeRioShortformViewModel.shorts(
    shortsId: String?,
    detailInfo: Boolean?,
    finite: Boolean?,
    count: Int,
    shortsCollectionId: String?,
    hashTags: List<String>?,
    tagSearchOperator: IxmeRioShortformTagSearchOperator?,
    brands: List<String>?,
    skus: List<String>?
) {
    try {
        // Reset before the request so a failure leaves paging stopped instead of keeping the
        // previous page's flag.
        hasMore = false
        try {
            // Related data takes precedence; fall back to a collection search when it is absent
            val response = relatedData?.let {
                searchService.related(
                    accessKey = IxmeRioCommon.getAccessKey(),
                    request = it.toRequest().copy(
                        shortsId = shortsId,
                        detailInfo = detailInfo,
                        finite = finite,
                        shuffle = shuffle,
                        count = count
                    )
                )
            }

            val collectionResponse = response ?: searchService.collection(
                accessKey = IxmeRioCommon.getAccessKey(),
                request = IxmeRioShortformCollectionRequest(
                    shortsId = shortsId,
                    shortsCollectionId = shortsCollectionId,
                    tags = hashTags,
                    tagSearchOperator = tagSearchOperator,
                    brands = brands,
                    skus = skus,
                    finite = finite,
                    shuffle = shuffle,
                    count = count
                )
            )

            _initializeSuccess.value = collectionResponse
            // An empty or null list gives a null current id.
            _currentIdLiveData.value = collectionResponse.shortsList?.firstOrNull()?.shortsId
            _list.value = collectionResponse.shortsList
            // Replaced rather than appended, so currentList mirrors _list; a null list leaves it
            // empty.
            currentList.clear()
            currentList.addAll(_list.value.orEmpty())
            hasMore = collectionResponse.hasMore
            reference = collectionResponse.reference
        } catch (e: Exception) {
            _error.value = e
            _initializeError.value = true
        }
    } finally {
        // Runs after both success and caught errors, so loading never stays set.
        _loading.value = false
    }
}
