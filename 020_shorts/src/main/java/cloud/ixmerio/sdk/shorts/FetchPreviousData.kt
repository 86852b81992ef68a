package cloud.ixmerio.sdk.shorts

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Blocks on the listener's future off the main thread; any failure yields null.
internal suspend fun fetchPreviousData(
    previousFutureListener: IxmeRioShortformMoreFutureListener?,
): IxmeRioShortformIdsMoreData? = withContext(Dispatchers.IO) {
    try {
        // Calls onMore on the previous listener; a null listener yields null.
        previousFutureListener?.onMore()?.get()
    } catch (e: Exception) {
        null
    }
}
