/*
 * Turns an OkHttp asynchronous call into a coroutine result by resuming the given
 * CancellableContinuation exactly once. A 2xx response resumes with the parsed JSON. A transport
 * failure, unparsable body, non-2xx status or missing body resumes with a IxmeRioCommonError
 * instead. Before the body is touched, a guest uid response header is written into the shared
 * IxmeRioCommon.auth, so failed responses also refresh it.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.network.response.IxmeRioErrorResponse
import com.google.gson.GsonBuilder
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class IxmeRioNetworkModuleCallCallback(private val continuation: CancellableContinuation<Any?>): Callback {

    /**
     * The message is a localized string built around the exception's class name; when
     * IxmeRioCommon.atomicContext holds no context the message is null. The IOException is kept
     * as the cause.
     */
    override fun onFailure(call: Call, e: IOException) {
        continuation.resumeWithException(
            IxmeRioCommonError(
                IxmeRioCommon.atomicContext.get()?.getString(
                    R.string.ixmerio_common_network_error,
                    e::class.java.simpleName
                ), e
            )
        )
    }

    override fun onResponse(call: Call, response: Response) {
        val guestUid = response.headers["x-sl-guest-uid"]
            ?.trim()


        if (guestUid != null) {
            // Only an existing auth is copied with the new guestUid; if auth is null it stays null
            // and the header value is dropped.
            IxmeRioCommon.auth = IxmeRioCommon.auth?.copy(
                guestUid = guestUid
            )
        }


        // use closes the body once string() has read it. The block ends in resume calls that
        // return Unit, so the elvis branch runs only when the body itself is null.
        response.body?.use {
            if (response.isSuccessful) {
                try {
                    val gson = GsonBuilder().registerTypeAdapterFactory(StringNullToEmptyAdapterFactory()).serializeNulls().create()
                    // Parsing to Any yields Gson's generic tree of maps, lists, strings, doubles
                    // and booleans; an empty body parses to null, so the coroutine resumes with
                    // null.
                    val responseData = gson.fromJson(it.string(), Any::class.java)
                    continuation.resume(responseData)
                }
                catch (e: Exception) {
                    continuation.resumeWithException(
                        IxmeRioCommonError(
                            IxmeRioCommon.atomicContext.get()?.getString(
                                R.string.ixmerio_common_network_error,
                                e::class.java.simpleName
                            ), e
                        )
                    )
                }
            }
            else {
                try {
                    val gson = GsonBuilder().registerTypeAdapterFactory(StringNullToEmptyAdapterFactory()).serializeNulls().create()
                    val errorResponse = gson.fromJson(it.string(), IxmeRioErrorResponse::class.java)
                    continuation.resumeWithException(IxmeRioCommonError(errorResponse.message))
                }
                catch (e: Exception) {
                    continuation.resumeWithException(
                        IxmeRioCommonError(
                            IxmeRioCommon.atomicContext.get()?.getString(
                                R.string.ixmerio_common_network_error,
                                e::class.java.simpleName
                            ), e
                        )
                    )
                }
            }
        }?: continuation.resumeWithException(
            IxmeRioCommonError(
                IxmeRioCommon.atomicContext.get()?.getString(
                    R.string.ixmerio_common_network_error,
                    NullPointerException()::class.java.simpleName
                ), NullPointerException()
            )
        )

    }
}
