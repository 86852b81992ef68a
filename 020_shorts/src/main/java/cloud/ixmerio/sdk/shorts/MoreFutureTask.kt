package cloud.ixmerio.sdk.shorts

import kotlinx.coroutines.CoroutineScope

/**
 * The id-list feed's next-page step for a future listener (applyMoreData), as a coroutine block.
 */
internal class MoreFutureTask(
    private val view: IxmeRioShortformDetailTypeView,
    private val moreFutureListener: IxmeRioShortformMoreFutureListener?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        applyMoreData(view, moreFutureListener)
    }
}

/**
 * The id-list feed's previous-page step for a future listener (applyPreviousData).
 */
internal class PreviousFutureTask(
    private val view: IxmeRioShortformDetailTypeView,
    private val previousFutureListener: IxmeRioShortformMoreFutureListener?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        applyPreviousData(view, previousFutureListener)
    }
}
