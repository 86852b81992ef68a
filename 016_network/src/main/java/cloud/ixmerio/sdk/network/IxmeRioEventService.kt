package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.network.request.IxmeRioEventRequest
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerEventTraceRequest
import cloud.ixmerio.sdk.network.request.IxmeRioShortformEventTraceRequest

/**
 * All calls suspend. The public senders in IxmeRioEvent run them on Dispatchers.IO and discard
 * their failures.
 */
internal interface IxmeRioEventService {

    suspend fun conversion(request: IxmeRioEventRequest)

    suspend fun sendPlayerEventTrace(request: IxmeRioPlayerEventTraceRequest)

    suspend fun sendShortformEventTrace(request: IxmeRioShortformEventTraceRequest)
}
