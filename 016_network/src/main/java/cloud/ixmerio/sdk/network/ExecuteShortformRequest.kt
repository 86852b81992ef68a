/*
 * Turns one prepared OkHttp request into a suspending call that returns a parsed shortform
 * collection or throws IxmeRioCommonError. The coroutine suspends, the call is enqueued, and one
 * of the two callbacks resumes it exactly once. A response that carries the guest uid header also
 * updates the shared IxmeRioCommon.auth before the body is read. Success bodies and error bodies
 * are parsed with the same Gson setup into different response types.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.network.response.IxmeRioErrorResponse
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionResponse
import com.google.gson.GsonBuilder
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Runs one shortform collection request and suspends until OkHttp calls back. Network failures, a
 * missing body, JSON parse failures and non-2xx responses all surface as IxmeRioCommonError.
 */
internal suspend fun executeShortformRequest(request: Request): IxmeRioShortformCollectionResponse {
    return suspendCancellableCoroutine { continuation ->
        val okClient = provideOkHttpClient(ShortformRequestInterceptor(request))
        val httpCall = okClient.newCall(request)

        // If the coroutine is cancelled, the HTTP call is cancelled too, so a call whose result is
        // no longer needed does not keep running.
        continuation.invokeOnCancellation {
            httpCall.cancel()
        }

        httpCall.enqueue(
            object : Callback {
                // Timeouts, connection errors and cancelled calls arrive here rather than in
                // onResponse.
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(
                        IxmeRioCommonError(
                            IxmeRioCommonErrorData.FAILED_NETWORK,
                            e
                        )
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    // This runs for successful and failed responses alike. If auth is still null,
                    // the safe call keeps it null, so the header is dropped.
                    response.headers["x-sl-guest-uid"]?.trim()?.let { guestUid ->
                        IxmeRioCommon.auth = IxmeRioCommon.auth?.copy(guestUid = guestUid)
                    }

                    val responseBody = response.body
                    // A missing body is reported as UNEXPECTED_ERROR, not as a network or parsing
                    // failure.
                    if (responseBody == null) {
                        continuation.resumeWithException(
                            IxmeRioCommonError(
                                IxmeRioCommonErrorData.UNEXPECTED_ERROR,
                                NullPointerException()
                            )
                        )
                    } else {
                        // use closes the body after whichever branch runs, and string() can be
                        // read only once inside it.
                        responseBody.use {
                            // Only status codes 200 to 299 count as success here.
                            if (response.isSuccessful) {
                                try {
                                    // The adapter factory and serializeNulls are applied to both
                                    // the success body and the error body, so both are parsed with
                                    // the same rules.
                                    val gson = GsonBuilder()
                                        .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                        .serializeNulls()
                                        .create()
                                    val data = gson.fromJson(
                                        responseBody.string(),
                                        IxmeRioShortformCollectionResponse::class.java
                                    )
                                    continuation.resume(data)
                                } catch (e: Exception) {
                                    continuation.resumeWithException(
                                        IxmeRioCommonError(
                                            IxmeRioCommonErrorData.FAILED_JSON_PARSING,
                                            e
                                        )
                                    )
                                }
                            } else {
                                try {
                                    val gson = GsonBuilder()
                                        .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                        .serializeNulls()
                                        .create()
                                    // For an empty error body, fromJson returns null, so reading
                                    // error.message throws and the catch below takes over.
                                    val error =
                                        gson.fromJson(
                                            responseBody.string(),
                                            IxmeRioErrorResponse::class.java
                                        )
                                    // For example, a 404 whose body holds a message field is
                                    // reported as an error with code 404 and that message.
                                    continuation.resumeWithException(
                                        IxmeRioCommonError(
                                            response.code,
                                            error.message
                                        )
                                    )
                                } catch (e: Exception) {
                                    // Falls back to the HTTP status line when the error body
                                    // cannot be read as IxmeRioErrorResponse.
                                    continuation.resumeWithException(
                                        IxmeRioCommonError(
                                            response.code,
                                            response.message,
                                            e
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            }
        )
    }
}
