/*
 * Turns an OkHttp asynchronous call into the result of a suspended coroutine by resuming the given
 * continuation once on each completion path. The continuation gets either the parsed JSON or a
 * IxmeRioCommonError. Before the body is read, a guest uid header can update the shared
 * IxmeRioCommon.auth. A successful body is parsed into a generic Any. An error body is parsed as
 * IxmeRioErrorResponse, and its message becomes the error text. Every other failure builds a
 * localized message from the exception's simple class name, and that message is null when
 * atomicContext holds no context.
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

internal class MultipartCallCallback(private val result: CancellableContinuation<Any?>) : Callback {
    /**
     * Transport failures with no response at all end here; the IOException stays attached as the
     * cause, and its class name, for example SocketTimeoutException, fills the message
     * placeholder.
     */
    override fun onFailure(call: Call, e: IOException) {
        result.resumeWithException(
            IxmeRioCommonError(
                IxmeRioCommon.atomicContext.get()?.let {
                    it.getString(R.string.ixmerio_common_network_error, e::class.java.simpleName)
                }, e
            )
        )
    }

    override fun onResponse(call: Call, response: Response) {
        // The server may hand out a guest uid that replaces the one in the current auth
        response.header("x-sl-guest-uid")?.trim()?.let {
            // If auth is null, the safe call keeps it null, so a guest uid only updates an
            // existing auth; this runs before the status check, so error responses apply it too.
            IxmeRioCommon.auth = IxmeRioCommon.auth?.copy(guestUid = it)
        }
        // use closes the body when the block ends, whichever branch runs; a null body skips the
        // block and goes to the elvis branch at the bottom.
        response.body?.use {
            if (response.isSuccessful) {
                try {
                    val gson = GsonBuilder()
                        .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                        .serializeNulls()
                        .create()
                    // Parsing into Any gives Gson's generic types, so a JSON object becomes a map
                    // and numbers become Double; the caller must cast the result itself.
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
                    // For a non-2xx status the body is read as the server's error JSON; a body
                    // that isn't valid JSON throws into the catch below, which reports the parse
                    // exception instead.
                    val errorResponse = GsonBuilder()
                        .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                        .serializeNulls()
                        .create()
                        .fromJson(it.string(), IxmeRioErrorResponse::class.java)
                    // This error carries only the server's message and has no cause attached.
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
                    // Reached only when response.body is null; a newly made NullPointerException
                    // supplies both the placeholder name and the cause.
                    it.getString(
                        R.string.ixmerio_common_network_error,
                        NullPointerException()::class.java.simpleName
                    )
                }, NullPointerException()
            )
        )
    }
}
