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
        }
    } ?: run {
        // Reached only when the fetch returned null; otherwise PreviousLockReleaser goes to
        // view.previous.
        view.previousLock.set(false)
    }
}
