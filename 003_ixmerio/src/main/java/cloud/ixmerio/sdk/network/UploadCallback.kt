/*
 * Converts the OkHttp callback for an upload request into a coroutine result by resuming the
 * CancellableContinuation given at construction. A network failure, a missing body or a body that
 * cannot be decoded ends in a IxmeRioCommonError whose message is a resource string naming the
 * exception class. A 2xx reply resumes with IxmeRioUploadResult decoded by Gson, and any other
 * status resumes with the message taken from IxmeRioErrorResponse. Before anything else, the
 * x-sl-guest-uid header updates the guest UID held in the shared IxmeRioCommon.auth.
 */
package cloud.ixmerio.sdk.network

import android.content.Context
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.network.response.IxmeRioErrorResponse
import cloud.ixmerio.sdk.network.response.IxmeRioUploadResult
import com.google.gson.GsonBuilder
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class UploadCallback(
    val result: CancellableContinuation<Any?>
) : Callback {
    /**
     * If the stored Context is gone, getString is skipped and the error carries a null message
     * alongside the IOException.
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
            // Only an existing auth value is replaced with a copy holding the trimmed UID; this
            // happens whatever the status code.
            IxmeRioCommon.auth = IxmeRioCommon.auth?.copy(guestUid = guestUid)
        }
        val body = response.body
        if (body == null) {
            val contextRef: Context? = IxmeRioCommon.atomicContext.get()
            // A NullPointerException is created here only to name the error in the message, so a
            // missing body still resumes the waiting coroutine.
            val error = NullPointerException()
            val failureMessage = contextRef?.getString(
                R.string.ixmerio_common_network_error,
                error::class.java.simpleName
            )
            result.resumeWithException(IxmeRioCommonError(failureMessage, error))
            return
        }

        // The body is closed by use after whichever branch runs, even if decoding throws.
        body.use {
            if (response.isSuccessful) {
                try {
                    // Because this local String is also named result, the continuation has to be
                    // reached as this.result.
                    val result = body.string()
                    val gson = GsonBuilder()
                        .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                        .serializeNulls().create()
                    val uploadResult =
                        gson.fromJson(result, IxmeRioUploadResult::class.java)
                    this.result.resume(uploadResult)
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
                    val responseData = gson.fromJson(result, IxmeRioErrorResponse::class.java)
                    // The server's message is passed on without a cause; if decoding fails or
                    // responseData is null, the catch below uses the generic resource message
                    // instead.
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
