/*
 * Turns the asynchronous OkHttp call for the upload-availability check into a result for a
 * suspended coroutine, resuming the CancellableContinuation passed in by the caller on every path.
 * A transport failure, a missing body, unreadable JSON or a non-2xx reply each become a
 * IxmeRioCommonError, while a 2xx reply resumes with a parsed IxmeRioUploadAvailabilityData.
 * Every response first writes any guest UID from the response header into the shared
 * IxmeRioCommon.auth.
 */
package cloud.ixmerio.sdk.network

import android.content.Context
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.network.response.IxmeRioErrorResponse
import cloud.ixmerio.sdk.network.response.IxmeRioUploadAvailabilityData
import com.google.gson.GsonBuilder
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class CheckForUploadAvailabilityCallback(
    val result: CancellableContinuation<Any?>
) : Callback {
    /**
     * The error text comes from a string resource formatted with the exception's simple class
     * name, such as SocketTimeoutException; when no Context is held, the message is null but the
     * IOException is still kept as the cause.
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
        //guestUid 갱신
        val guestUid = response.headers["x-sl-guest-uid"]?.trim()
        if (guestUid != null) {
            // The safe-call copy only updates an auth value that already exists, so a null
            // IxmeRioCommon.auth stays null; because this runs before the body checks, non-2xx
            // replies refresh the guest UID too.
            IxmeRioCommon.auth = IxmeRioCommon.auth?.copy(guestUid = guestUid)
        }

        val body = response.body
        if (body == null) {
            val contextRef: Context? = IxmeRioCommon.atomicContext.get()
            // A new NullPointerException gives the message an exception name and still resumes the
            // coroutine, so it never stays suspended.
            val error = NullPointerException()
            val failureMessage = contextRef?.getString(
                R.string.ixmerio_common_network_error,
                error::class.java.simpleName
            )
            result.resumeWithException(IxmeRioCommonError(failureMessage, error))
            return
        }

        // use closes the body once either branch finishes, including when reading or parsing
        // throws.
        body.use {
            if (response.isSuccessful) {
                try {
                    // This local String shadows the continuation property, which is why the resume
                    // calls below go through this.result.
                    val result = body.string()
                    val gson = GsonBuilder()
                        .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                        .serializeNulls().create()
                    val uploadAvailabilityData =
                        gson.fromJson(result, IxmeRioUploadAvailabilityData::class.java)
                    this.result.resume(uploadAvailabilityData)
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
                    // For an empty error body responseData is null, so reading message throws; the
                    // catch below then reports the generic network error naming
                    // NullPointerException.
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
