package cloud.ixmerio.sdk.network

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Request

/**
 * 요청을 비동기로 실행하고 응답을 기다립니다.
 * 코루틴이 취소되면 진행 중인 호출도 취소합니다.
 */
suspend fun Request.awaitShortformEventTrace() = suspendCancellableCoroutine { continutation ->
    val clientWithoutRedirect = provideOkHttpClient(ShortformEventTraceInterceptor(this)).newCall(this)
    // Cancelling the coroutine also cancels the call, whether it is still queued or already
    // running.
    continutation.invokeOnCancellation {
        clientWithoutRedirect.cancel()
    }
    clientWithoutRedirect.enqueue(ShortformEventTraceCallback(continutation))
}
