package cloud.ixmerio.sdk.network

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Request

// Sends the shortform event trace request and suspends until the callback resumes
internal suspend fun shortformEventTraceCall(request: Request): Unit = suspendCancellableCoroutine { continuation ->
    val call = provideOkHttpClient(ShortformEventTraceInterceptor(request))
        .newCall(request)

    // Registered before enqueue, so cancelling the coroutine while the request is in flight
    // reaches this call.
    continuation.invokeOnCancellation(ShortformEventTraceCanceller(call))
    call.enqueue(ShortformEventTraceCallback(continuation))
}
