/*
 * Runs one load-more pass. It fetches ids off the main thread, stores the has-more flag on the
 * view, and then either appends the ids or clears moreLock.
 */
package cloud.ixmerio.sdk.shorts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the next shortform ids on the IO dispatcher and appends them to the view.
 */
internal class MoreSuspendTask(
    private val view: IxmeRioShortformDetailTypeView,
    private val moreSuspendListener: IxmeRioShortformMoreSuspendListener?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val responseData = withContext(Dispatchers.IO) {
            MoreShortformIdsFetch(moreSuspendListener)()
        }
        // A null result means either no listener or a thrown error; clearing the lock lets a later
        // load start.
        if (responseData == null) {
            view.moreLock.set(false)
            return
        }
        val shortformIds = responseData.ids
        view.shortformIdsHasMore = responseData.hasMore ?: false
        if (shortformIds != null) {
            view.more(shortformIds, view.shortformIdsHasMore, MoreLockReleaser(view))
        } else {
            view.moreLock.set(false)
        }
    }
}
