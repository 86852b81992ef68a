package cloud.ixmerio.sdk.shorts

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Blocks on the listener's future off the main thread; any failure yields null.
internal suspend fun fetchMoreData(
    moreFutureListener: IxmeRioShortformMoreFutureListener?,
): IxmeRioShortformIdsMoreData? = withContext(Dispatchers.IO) {
    try {
        // A null listener skips the call and yields null without blocking.
        moreFutureListener?.onMore()?.get()
    } catch (e: Exception) {
        null
    }
}
