package cloud.ixmerio.sdk.shorts

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the next shortform ids on the IO dispatcher and appends them to the view.
 */
internal class MoreShortformIdsTask(
    private val view: IxmeRioShortformDetailTypeView,
    private val moreSuspendListener: IxmeRioShortformMoreSuspendListener?,
) {

    suspend operator fun invoke() {
        val responseData = withContext(Dispatchers.IO) {
            MoreShortformIdsFetch(moreSuspendListener)()
        }
        // Null means no listener or a thrown listener. view.more is skipped, so the more-lock is
        // released here.
        if (responseData == null) {
            view.moreLock.set(false)
            return
        }
        val shortformIds = responseData.ids
        // A missing hasMore counts as no further pages.
        view.shortformIdsHasMore = responseData.hasMore ?: false
        if (shortformIds != null) {
            // MoreLockReleaser is handed over so the view releases the more-lock once it has
            // appended the ids.
            view.more(shortformIds, view.shortformIdsHasMore, MoreLockReleaser(view))
        }
    }
}
