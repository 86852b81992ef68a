/*
 * Bridges an OkHttp callback into a suspended coroutine for the short-form settings request, with
 * the same flow as the multipart callback. First, a guest uid header can update the shared auth.
 * Then the body is closed after one parse. A 2xx status resumes with generic JSON. Any other
 * status resumes with the server's error message. Parse errors, transport errors and a missing
 * body resume with a IxmeRioCommonError that names the exception class.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.network.response.IxmeRioErrorResponse
import com.google.gson.GsonBuilder
import java.io.IOException
import kotlin.Result
import kotlin.coroutines.resumeWithException
import kotlin.io.use
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class ShortInitializedSettingCallback(private val result: CancellableContinuation<Any?>) :
    Callback {
    override fun onFailure(call: Call, e: IOException) {
        result.resumeWithException(
            IxmeRioCommonError(
                IxmeRioCommon.atomicContext.get()?.let {
                    // The message lookup needs an Android context; when atomicContext is empty the
                    // error still carries the IOException as its cause but has a null message.
                    it.getString(R.string.ixmerio_common_network_error, e::class.java.simpleName)
                }, e
            )
        )
    }

    override fun onResponse(call: Call, response: Response) {
        // The server may hand out a guest uid that replaces the one in the current auth
        response.header("x-sl-guest-uid")?.trim()?.let {
            // copy keeps every other auth field and swaps only guestUid; the header value is
            // trimmed first, so surrounding whitespace never reaches auth.
            IxmeRioCommon.auth = IxmeRioCommon.auth?.copy(guestUid = it)
        }
        // The stream can be read only once, so each branch calls it.string() a single time inside
        // this block before use closes it.
        response.body?.use {
            if (response.isSuccessful) {
                try {
                    val gson = GsonBuilder()
                        .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                        .serializeNulls()
                        .create()
                    // A top-level JSON array comes back as a list and an object as a map, because
                    // no target type narrows the parse.
                    val data = gson.fromJson(it.string(), Any::class.java)
                    result.resumeWith(Result.success(data))
                } catch (e: Exception) {
                    result.resumeWithException(
                        IxmeRioCommonError(
                            IxmeRioCommon.atomicContext.get()?.let {
                                it.getString(
                                    R.string.ixmerio_common_network_error,
                                    e::class.java.simpleName
                                )
                            }, e
                        )
                    )
                }

            } else {
                try {
                    // StringNullToEmptyAdapterFactory is registered here too, so the error body
                    // parses with the same adapters as a success body.
                    val errorResponse = GsonBuilder()
                        .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                        .serializeNulls()
                        .create()
                        .fromJson(it.string(), IxmeRioErrorResponse::class.java)
                    // A parsed error resumes the coroutine by throwing, so the caller sees the
                    // server's message as an exception and never gets a value.
                    result.resumeWithException(IxmeRioCommonError(errorResponse.message))
                } catch (e: Exception) {
                    result.resumeWithException(
                        IxmeRioCommonError(
                            IxmeRioCommon.atomicContext.get()?.let {
                                it.getString(
                                    R.string.ixmerio_common_network_error,
                                    e::class.java.simpleName
                                )
                            }, e
                        )
                    )
                }
            }
        } ?: result.resumeWithException(
            IxmeRioCommonError(
                IxmeRioCommon.atomicContext.get()?.let {
                    // The elvis branch fires when the response has no body, for example a response
                    // whose body was already taken; the caller gets a network error naming
                    // NullPointerException.
                    it.getString(
                        R.string.ixmerio_common_network_error,
                        NullPointerException()::class.java.simpleName
                    )
                }, NullPointerException()
            )
        )
    }
}
