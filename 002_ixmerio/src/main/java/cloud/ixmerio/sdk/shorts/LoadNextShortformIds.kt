/*
 * Fetches the next batch of short-form IDs off the main thread and hands them to the view's
 * more(). It releases moreLock directly when nothing usable arrives, and otherwise through
 * more()'s finallyCallback.
 */
package cloud.ixmerio.sdk.shorts

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun IxmeRioShortformDetailTypeView.loadNextShortformIds(moreFutureListener: IxmeRioShortformMoreFutureListener?) {
    val moreData = withContext(Dispatchers.IO) {
        val data: IxmeRioShortformIdsMoreData? = try {
            // get() blocks, hence the IO dispatcher; a null listener, a null future or any
            // exception all give null.
            moreFutureListener?.onMore()?.get()
        } catch (ignore: Exception) {
            null
        }

        data
    }
    if (moreData == null) {
        moreLock.set(false)
        return
    }
    val ids = moreData.ids
    // A missing hasMore flag counts as no further pages.
    shortformIdsHasMore = moreData.hasMore ?: false

    if (ids != null) {
        more(
            shortformIds = ids,
            hasMore = shortformIdsHasMore,
            finallyCallback = {
                moreLock.set(false)
            }
        )
    } else {
        moreLock.set(false)
    }
}
