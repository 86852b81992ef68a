/*
 * Carries the result of the OkHttp request that creates a short-form item back into a suspended
 * coroutine through the given CancellableContinuation. A failed request, a null body or a body
 * that cannot be read or parsed becomes a IxmeRioCommonError with a localized message naming the
 * exception type. A successful reply is parsed into IxmeRioShortformCreateResult, while an error
 * reply is parsed into IxmeRioErrorResponse and its server message is passed on. Any guest UID in
 * the response header is saved to IxmeRioCommon.auth before the body is looked at.
 */
package cloud.ixmerio.sdk.network

import android.content.Context
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.network.response.IxmeRioErrorResponse
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCreateResult
import com.google.gson.GsonBuilder
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class CreateShortFormCallback(
    val result: CancellableContinuation<Any?>
) : Callback {
    /**
     * Only the simple class name of the IOException goes into the formatted resource string; with
     * no Context stored, the message is null and the exception is still kept as the cause.
     */
    override fun onFailure(call: Call, e: IOException) {
        val contextRef: Context? = IxmeRioCommon.atomicContext.get()
        val failureMessage = contextRef?.getString(
            R.string.ixmerio_common_network_error,
            e::class.java.simpleName
        )
        result.resumeWithException(IxmeRioCommonError(failureMessage, e))
    }

    override fun onResponse(call: Call, response: Response) {
        val guestUid = response.headers["x-sl-guest-uid"]?.trim()
        if (guestUid != null) {
            // The header value is trimmed and copied into the existing auth object; nothing is
            // created when auth is null, and an absent header leaves the stored UID unchanged.
            IxmeRioCommon.auth = IxmeRioCommon.auth?.copy(guestUid = guestUid)
        }
        val body = response.body
        if (body == null) {
            val contextRef: Context? = IxmeRioCommon.atomicContext.get()
            // With no body to parse, a NullPointerException is created so the error message names
            // an exception type and the continuation is still resumed.
            val error = NullPointerException()
            val failureMessage = contextRef?.getString(
                R.string.ixmerio_common_network_error,
                error::class.java.simpleName
            )
            result.resumeWithException(IxmeRioCommonError(failureMessage, error))
            return
        }

        // Closing through use releases the response on the success path, on the error path and
        // when an exception escapes the try blocks.
        body.use {
            if (response.isSuccessful) {
                try {
                    // The name result shadows the continuation field here, hence the explicit
                    // this.result in the resume calls.
                    val result = body.string()
                    val gson = GsonBuilder()
                        .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                        .serializeNulls().create()
                    val shortformCreateResult =
                        gson.fromJson(result, IxmeRioShortformCreateResult::class.java)
                    this.result.resume(shortformCreateResult)
                }catch (e : Exception){
                    val contextRef: Context? = IxmeRioCommon.atomicContext.get()
                    val failureMessage = contextRef?.getString(
                        R.string.ixmerio_common_network_error,
                        e::class.java.simpleName
                    )
                    this.result.resumeWithException(IxmeRioCommonError(failureMessage, e))
                }
            }else{
                try {
                    val result = body.string()
                    val gson = GsonBuilder()
                        .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                        .serializeNulls().create()
                    // When the error body is not valid JSON, or is empty so responseData is null,
                    // the catch below turns the failure into the generic network message.
                    val responseData = gson.fromJson(result, IxmeRioErrorResponse::class.java)
                    this.result.resumeWithException(IxmeRioCommonError(responseData.message))
                }catch (e: Exception){
                    val contextRef: Context? = IxmeRioCommon.atomicContext.get()
                    val failureMessage = contextRef?.getString(
                        R.string.ixmerio_common_network_error,
                        e::class.java.simpleName
                    )
                    this.result.resumeWithException(IxmeRioCommonError(failureMessage, e))
                }
            }
        }
    }
}
