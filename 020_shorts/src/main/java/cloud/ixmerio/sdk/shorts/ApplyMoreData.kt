/*
 * Loads the next page of ids and passes them to view.more; when the fetch or its ids come back
 * null, moreLock is cleared here instead.
 */
package cloud.ixmerio.sdk.shorts

internal suspend fun applyMoreData(
    view: IxmeRioShortformDetailTypeView,
    moreFutureListener: IxmeRioShortformMoreFutureListener?,
) {
    fetchMoreData(moreFutureListener)?.also { result ->
        view.shortformIdsHasMore = result.hasMore ?: false
        result.ids?.also {
            view.more(
                it,
                view.shortformIdsHasMore,
                MoreLockReleaser(view),
            )
        } ?: view.moreLock.set(false)
    } ?: run {
        view.moreLock.set(false)
    }
}
