/*
 * Mirrors the next-page loader for earlier IDs, sending them to previous() and releasing
 * previousLock. It releases the lock directly on failure or missing ids, otherwise through
 * finallyCallback.
 */
package cloud.ixmerio.sdk.shorts

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun IxmeRioShortformDetailTypeView.loadPreviousShortformIds(previousFutureListener: IxmeRioShortformMoreFutureListener?) {
    val moreData = withContext(Dispatchers.IO) {
        val data: IxmeRioShortformIdsMoreData? = try {
            // The same onMore() contract serves the backward direction; any exception while
            // blocking becomes null.
            previousFutureListener?.onMore()?.get()
        } catch (ignore: Exception) {
            null
        }

        data
    }
    if (moreData == null) {
        previousLock.set(false)
        return
    }
    val ids = moreData.ids
    // The result's hasMore field is read as whether earlier pages remain, defaulting to false.
    shortformIdsHasPrevious = moreData.hasMore ?: false

    if (ids == null) {
        previousLock.set(false)
    } else {
        previous(
            shortformIds = ids,
            hasMore = shortformIdsHasPrevious,
            finallyCallback = {
                previousLock.set(false)
            }
        )
    }
}
