/*
 * Runs one load-previous pass. It fetches ids off the main thread, stores the listener's hasMore
 * as shortformIdsHasPrevious, and then either prepends the ids or clears previousLock.
 */
package cloud.ixmerio.sdk.shorts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the previous shortform ids on the IO dispatcher and prepends them to the view.
 */
internal class PreviousSuspendTask(
    private val view: IxmeRioShortformDetailTypeView,
    private val previousSuspendListener: IxmeRioShortformMoreSuspendListener?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val responseData = withContext(Dispatchers.IO) {
            PreviousShortformIdsFetch(previousSuspendListener)()
        }
        if (responseData == null) {
            view.previousLock.set(false)
            return
        }
        val shortformIds = responseData.ids
        view.shortformIdsHasPrevious = responseData.hasMore ?: false
        // Null ids still update the flag but release the lock here; otherwise PreviousLockReleaser
        // is handed to previous to clear the lock.
        if (shortformIds != null) {
            view.previous(shortformIds, view.shortformIdsHasPrevious, PreviousLockReleaser(view))
        } else {
            view.previousLock.set(false)
        }
    }
}
