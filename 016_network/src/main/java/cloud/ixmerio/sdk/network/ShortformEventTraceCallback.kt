/*
 * Turns the OkHttp callback for an event trace request into the result of a suspended coroutine. A
 * network failure resumes it with a FAILED_NETWORK error. A response first copies any guest uid
 * header into the shared auth. A 2xx body is then parsed and resumes normally, while other
 * statuses resume with an error built from the parsed error body. A missing body resumes with
 * UNEXPECTED_ERROR.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.network.response.IxmeRioErrorResponse

import com.google.gson.GsonBuilder

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The continuation is resumed once on each path below, so the suspended caller gets either Unit or
 * an IxmeRioCommonError.
 */
internal class ShortformEventTraceCallback(private val result: CancellableContinuation<Unit>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        result.resumeWithException(IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_NETWORK, e))
    }

    override fun onResponse(call: Call, response: Response) {
        // The server may hand out a guest uid that replaces the one in the current auth
        response.headers["x-sl-guest-uid"]?.trim()?.let {
            // The header value is trimmed first, so " abc " is stored as "abc"; when auth is null
            // it stays null.
            IxmeRioCommon.auth = IxmeRioCommon.auth?.copy(guestUid = it)
        }
        // use closes the body after it is read.
        response.body?.use {
            // isSuccessful is true only for status codes 200 to 299.
            if (response.isSuccessful) {
                try {
                    val parsed = GsonBuilder()
                        .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                        .serializeNulls()
                        .create()
                        .fromJson(
                            it.string(),
                            Unit::class.java
                        )
                    result.resume(parsed)
                } catch (e: Exception) {
                    // A body that cannot be parsed turns a 2xx response into a FAILED_JSON_PARSING
                    // error.
                    result.resumeWithException(
                        IxmeRioCommonError(
                            IxmeRioCommonErrorData.FAILED_JSON_PARSING,
                            e
                        )
                    )
                }
            } else {
                try {
                    val errorResponse = GsonBuilder()
                        .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                        .serializeNulls()
                        .create()
                        .fromJson(
                            it.string(),
                            IxmeRioErrorResponse::class.java
                        )
                    // The server's own message from the error body is used together with the HTTP
                    // status code.
                    result.resumeWithException(
                        IxmeRioCommonError(
                            code = response.code,
                            message = errorResponse.message
                        )
                    )
                } catch (e: Exception) {
                    // If the error body is not valid JSON, the HTTP reason phrase is used instead,
                    // and the parse exception is kept as the cause.
                    result.resumeWithException(
                        IxmeRioCommonError(
                            code = response.code,
                            message = response.message,
                            cause = e
                        )
                    )
                }
            }
        } ?: run {
            // Reached when the response has no body.
            result.resumeWithException(
                IxmeRioCommonError(
                    IxmeRioCommonErrorData.UNEXPECTED_ERROR,
                    NullPointerException()
                )
            )
        }
    }
}
