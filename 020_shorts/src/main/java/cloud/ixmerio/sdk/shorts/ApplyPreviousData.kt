package cloud.ixmerio.sdk.shorts

internal suspend fun applyPreviousData(
    view: IxmeRioShortformDetailTypeView,
    previousFutureListener: IxmeRioShortformMoreFutureListener?,
) {
    fetchPreviousData(previousFutureListener)?.also { result ->
        view.shortformIdsHasPrevious = result.hasMore ?: false
        result.ids?.also {
            view.previous(
                it,
                view.shortformIdsHasPrevious,
                PreviousLockReleaser(view),
            )
        } ?: view.previousLock.set(false)
    } ?: run {
        // Reached only when the fetch returned null; otherwise PreviousLockReleaser goes to
        // view.previous, or the lock is released above when the ids are null.
        view.previousLock.set(false)
    }
}
