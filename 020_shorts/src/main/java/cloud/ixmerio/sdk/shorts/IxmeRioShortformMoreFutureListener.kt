package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import java.util.concurrent.Future

/**
 * The Java form of IxmeRioShortformMoreSuspendListener: the feed waits on the future off the main
 * thread.
 */
@Keep
fun interface IxmeRioShortformMoreFutureListener {
    fun onMore(): Future<IxmeRioShortformIdsMoreData?>?
}
