/*
 * Fetches the first page of shortform items by id, at most five, and appends them to the list.
 * Each fetched item takes the payload of its matching id entry, and the ids left over are kept in
 * moreRemainedIds.
 */
package cloud.ixmerio.sdk.shorts

import cloud.ixmerio.sdk.common.IxmeRioCommon
import kotlinx.coroutines.delay

internal suspend fun IxmeRioShortformViewModel.moreFirstPage(
    shortformIds: List<IxmeRioShortformIdData>,
    finallyCallback: () -> Unit
) {
    try {
        val list = ArrayList<IxmeRioShortformIdData>()
        val pageSize = 5
        val current = shortformIds.toList()
        if (current.size >= pageSize) {
            // With 12 ids, ids 0 to 4 are fetched and the other 7 are stored below.
            list.addAll(current.subList(0, pageSize))
        } else {
            list.addAll(current)
        }
        val result = searchService.get(
            IxmeRioCommon.getAccessKey(),
            list.mapNotNull { it.shortsId }
        )
        _moreSuccess.value = result
        _list.value = (_list.value ?: emptyList()) + (result.shortsList?.map { model ->
            val entry = list.firstOrNull { it.shortsId == model.shortsId }
            model.copy(
                payload = entry?.payload
            )
        } ?: emptyList())
        currentList.clear()
        currentList.addAll(_list.value ?: emptyList())
        if (current.size >= pageSize) {
            moreRemainedIds.clear()
            moreRemainedIds.addAll(current.subList(pageSize, current.size))
        } else {
            moreRemainedIds.clear()
        }
    } catch (e: Exception) {
        _error.value = e
    } finally {
        // This runs even on error, and the callback follows the 300 ms delay.
        delay(300L)
        _loading.value = false
        finallyCallback()
    }
}
