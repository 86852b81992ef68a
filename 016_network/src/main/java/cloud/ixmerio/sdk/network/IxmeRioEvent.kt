/*
 * Sends player, shortform and conversion events through IxmeRioEventServiceImpl without blocking
 * the caller. Each companion function starts a fresh IO coroutine, creates a new
 * IxmeRioEventServiceImpl and runs the call inside runCatching, so callers get nothing back.
 * Conversion events are rebuilt as an IxmeRioEventRequest that adds ids from IxmeRioCommon, fixed
 * env and osType values and a creation timestamp.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.network.request.IxmeRioEventRequest
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerEventTraceRequest
import cloud.ixmerio.sdk.network.request.IxmeRioShortformEventTraceRequest
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class IxmeRioEvent {

    /** Where in the SDK a traced event happened. */
    enum class EventCategory { DETAIL_PLAYER, PIP, PREVIEW }

    /** Whether the user or the SDK itself caused a traced event. */
    enum class EventType { SYSTEM, USER }

    companion object {
        // Fire-and-forget: failures are swallowed
        fun sendPlayerEventTrace(
            request: IxmeRioPlayerEventTraceRequest
        ) {
            // A new CoroutineScope per call has no owner, so nothing cancels or waits for the send
            // and it can outlive the caller.
            CoroutineScope(Dispatchers.IO).launch {
                runCatching {
                    IxmeRioEventServiceImpl().sendPlayerEventTrace(request = request)
                }
            }
        }

        fun sendShortformEventTrace(
            request: IxmeRioShortformEventTraceRequest
        ) {
            CoroutineScope(Dispatchers.IO).launch {
                runCatching {
                    IxmeRioEventServiceImpl().sendShortformEventTrace(request = request)
                }
            }
        }

        /**
         * Ids are read from IxmeRioCommon inside the coroutine, so they hold their values at send
         * time, not at call time.
         */
        fun sendConversionEvent(conversionEventData: IxmeRioConversionData) {
            CoroutineScope(Dispatchers.IO).launch {
                runCatching {
                    val ixmeRioEventServiceImpl = IxmeRioEventServiceImpl()

                    // custom carries the whole conversionEventData as JSON, including products,
                    // type and orderId, not only its custom map.
                    val request = IxmeRioEventRequest(
                        anonId = IxmeRioCommon.getAnonId(),
                        custom = Gson().toJson(conversionEventData),
                        env = "SDK",
                        ceId = IxmeRioCommon.getCeId(),
                        gaId = IxmeRioCommon.getAdIdentifier(),
                        osType = "a",
                        products = conversionEventData.products?.map { it.toRequest() },
                        referrer = conversionEventData.referrer,
                        type = conversionEventData.type,
                        userId = IxmeRioCommon.getUserId(),
                        orderId = conversionEventData.orderId,
                        createdAt = System.currentTimeMillis()
                    )

                    ixmeRioEventServiceImpl.conversion(request)
                }
            }
        }
    }
}
