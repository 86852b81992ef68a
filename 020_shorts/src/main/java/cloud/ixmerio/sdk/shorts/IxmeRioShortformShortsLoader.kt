/*
 * Builds the first page of shorts around a chosen id: at most five ids before it and five from it
 * are fetched through searchService, and the rest are held in previousRemainedIds and
 * moreRemainedIds. _list is filled with the later window first, then the earlier window is
 * prepended, and currentList is copied from _list after each step.
 */
package cloud.ixmerio.sdk.shorts

import cloud.ixmerio.sdk.common.IxmeRioCommon

internal suspend fun IxmeRioShortformViewModel.loadShorts(
    shortformIds: List<IxmeRioShortformIdData>,
    currentId: String?
) {
    try {
        // A currentId that is not in the list gives -1, which maxOf turns into 0, so loading
        // starts at the head of the list.
        val startIndex = maxOf(shortformIds.indexOfFirst { it.shortsId == currentId }, 0)
        val beforeList = mutableListOf<IxmeRioShortformIdData>()
        val afterList = mutableListOf<IxmeRioShortformIdData>()

        previousRemainedIds.clear()
        moreRemainedIds.clear()
        // 첫 로딩: startIndex 기준 이전 비디오 최대 5개와 이후 비디오 최대 5개만 불러오고 나머지는 remained 목록에 보관
        if (startIndex > 0) {
            val beforeIdList = shortformIds.subList(0, startIndex)
            if (beforeIdList.size >= 5) {
                previousRemainedIds.addAll(beforeIdList.subList(0, beforeIdList.size - 5))
                // Example: 12 ids with the current one at index 7 give previousRemainedIds 0–1,
                // beforeList 2–6 and afterList 7–11.
                beforeList.addAll(beforeIdList.subList(beforeIdList.size - 5, beforeIdList.size))
            } else {
                beforeList.addAll(beforeIdList)
            }

            // This window starts at startIndex itself, so the chosen item heads afterList.
            val afterIdList = shortformIds.subList(startIndex, shortformIds.size)

            if (afterIdList.size < 5) {
                afterList.addAll(afterIdList)
            } else {
                moreRemainedIds.addAll(afterIdList.subList(5, afterIdList.size))
                afterList.addAll(afterIdList.subList(0, 5))
            }
        } else {
            if (shortformIds.size >= 5) {
                moreRemainedIds.addAll(shortformIds.subList(5, shortformIds.size))
                afterList.addAll(shortformIds.subList(0, 5))
            } else {
                afterList.addAll(shortformIds)
            }
        }

        if (afterList.isNotEmpty()) {
            // Ids with a null shortsId are not requested, and each returned item takes the payload
            // of the first id entry that has the same shortsId.
            val shorts = searchService.get(
                IxmeRioCommon.getAccessKey(),
                afterList.mapNotNull { it.shortsId }
              )
            _initializeSuccess.value = shorts
            _currentIdLiveData.value = shorts.shortsList?.firstOrNull()?.shortsId
            _list.value = shorts.shortsList?.map {
                it.copy(payload = afterList.find { id -> id.shortsId == it.shortsId }?.payload)
            }
            currentList.clear()
            currentList.addAll(_list.value ?: emptyList())
        }

        if (beforeList.isNotEmpty()) {
            val preList = searchService.get(
                IxmeRioCommon.getAccessKey(),
                beforeList.mapNotNull { it.shortsId }
            ).shortsList?.map {
                it.copy(payload = beforeList.find { id -> id.shortsId == it.shortsId }?.payload)
            } ?: emptyList()
            // Earlier items go in front, so the chosen item keeps its place right after them.
            _list.value = preList + (_list.value ?: emptyList())
            currentList.clear()
            currentList.addAll(_list.value ?: emptyList())
        }
        if(afterList.isEmpty() && beforeList.isEmpty()){
            _list.value = emptyList()
            currentList.clear()
        }
    } catch (e: Exception) {
        // A failure in either fetch ends up here, and loading is still cleared in finally.
        _error.value = e
        _initializeError.value = true
    } finally {
        _loading.value = false
    }
}
