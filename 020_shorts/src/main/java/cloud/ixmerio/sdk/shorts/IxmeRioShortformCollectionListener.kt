package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionResponse

/**
 * Receives IxmeRioShortform.get's answer on the main thread.
 */
@Keep
interface IxmeRioShortformCollectionListener {
    fun onData(data: IxmeRioShortformCollectionResponse)
    fun onError(throwable: Throwable)
}
