/*
 * Loads the next page of shortform items and appends it to the accumulated list. When relatedData
 * yields a request, the related endpoint is queried; without one, the collection endpoint is
 * queried with the view model's filters. The returned reference and hasMore are kept for the next
 * page, and loading is cleared on success or failure.
 */
package cloud.ixmerio.sdk.shorts

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.network.request.IxmeRioShortformCollectionRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionResponse

internal suspend fun IxmeRioShortformViewModel.moreCollection(
    finite : Boolean,
    count: Int
) {
    try {
        // A null relatedData or a null request makes the elvis fall through to the collection call
        // below.
        val result: IxmeRioShortformCollectionResponse = relatedData?.toRequest()?.copy(
            detailInfo = detailInfo,
            finite = finite,
            shuffle = shuffle,
            reference = reference,
            count = count
        )?.let {
            searchService.related(
                IxmeRioCommon.getAccessKey(),
                it
            )
        } ?: searchService.collection(
            IxmeRioCommon.getAccessKey(), IxmeRioShortformCollectionRequest(
                shortsCollectionId = shortsCollectionId,
                tags = hashTags,
                tagSearchOperator = tagSearchOperator,
                brands = brands,
                skus = skus,
                finite = finite,
                shuffle = shuffle,
                reference = reference,
                count = count
            )
        )
        _moreSuccess.value = result
        // New items are appended, and a null list or a null shortsList counts as empty.
        _list.value = (_list.value ?: emptyList()) + (result.shortsList ?: emptyList())
        currentList.clear()
        currentList.addAll(_list.value ?: emptyList())
        hasMore = result.hasMore
        reference = result.reference
    } catch (e: Exception) {
        _error.value = e
    } finally {
        _loading.value = false
    }
}
