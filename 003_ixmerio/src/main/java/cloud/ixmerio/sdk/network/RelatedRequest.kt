/*
 * Runs the related-collection request as a suspending call that returns the parsed collection or
 * throws the error the callback resumes with.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionResponse
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Request

suspend fun executeRelatedRequest(request: Request): IxmeRioShortformCollectionResponse {
    return suspendCancellableCoroutine { continuation ->
        val client = provideOkHttpClient(ShortformRequestInterceptor(request))
        val call = client.newCall(request)
        // Cancelling the coroutine invokes the handler built for this call.
        continuation.invokeOnCancellation(shortsConfigCancellation(call))
        call.enqueue(RelatedCallback(continuation))
    }
}
