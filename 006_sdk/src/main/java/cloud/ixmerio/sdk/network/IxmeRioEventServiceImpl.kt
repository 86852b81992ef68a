/*
 * Sends conversion, player event-trace and shortform event-trace requests to the campaign backend.
 * Each method reads the access key, then a host from the campaign host config, and returns without
 * sending if either is null. Otherwise it POSTs the request as the body to an endpoint built from
 * host, version, access key and path.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.network.request.IxmeRioEventRequest
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerEventTraceRequest
import cloud.ixmerio.sdk.network.request.IxmeRioShortformEventTraceRequest

internal class IxmeRioEventServiceImpl : IxmeRioEventService {
    override suspend fun conversion(request: IxmeRioEventRequest) {
        val accessKey = IxmeRioCommon.getAccessKey()
        // With no access key nothing is sent, and the caller gets no signal, since the method
        // returns Unit either way.
        if (accessKey == null) {
            return
        }
        val host = IxmeRioNetwork.getSafeHostConfig().campaign?.conversionTrackingHost
        if (host == null) {
            return
        }
        // The String result of the call is not used. For example, host h and key k give
        // h/v2/k/conversion/event.
        IxmeRioNetworkModule.call<String>(
            method = IxmeRioNetworkModule.Method.POST,
            endpoint = "$host/v2/$accessKey/conversion/event",
            requestBodyData = request
        )
    }

    override suspend fun sendPlayerEventTrace(request: IxmeRioPlayerEventTraceRequest) {
        val accessKey = IxmeRioCommon.getAccessKey()
        if (accessKey == null) {
            return
        }
        // Player and shortform traces use the same eventTraceHost and differ only in API version
        // and path.
        val host = IxmeRioNetwork.getSafeHostConfig().campaign?.eventTraceHost
        if (host == null) {
            return
        }
        IxmeRioNetworkModule.call<String>(
            method = IxmeRioNetworkModule.Method.POST,
            endpoint = "$host/v2/$accessKey/campaign/eventTrace",
            requestBodyData = request
        )
    }

    override suspend fun sendShortformEventTrace(request: IxmeRioShortformEventTraceRequest) {
        val accessKey = IxmeRioCommon.getAccessKey()
        if (accessKey == null) {
            return
        }
        val host = IxmeRioNetwork.getSafeHostConfig().campaign?.eventTraceHost
        if (host == null) {
            return
        }
        IxmeRioNetworkModule.call<String>(
            method = IxmeRioNetworkModule.Method.POST,
            endpoint = "$host/v1/$accessKey/shortform/eventTrace",
            requestBodyData = request
        )
    }
}
