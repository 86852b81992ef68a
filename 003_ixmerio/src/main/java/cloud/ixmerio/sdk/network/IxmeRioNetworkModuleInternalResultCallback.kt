/*
 * Completes a coroutine from an OkHttp response: the CancellableContinuation it wraps is resumed
 * either with a decoded value or with a IxmeRioCommonError, never both. Each response first
 * passes its x-sl-guest-uid header into IxmeRioCommon.auth, which other code reads as shared
 * state. Successful statuses decode the body as untyped JSON. Other statuses decode it as
 * IxmeRioErrorResponse and fail with its message. Failures with no usable message carry a
 * localized network-error text naming the exception class.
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

internal class IxmeRioNetworkModuleInternalResultCallback(private val continuation: CancellableContinuation<Any?>):
    Callback {

    /**
     * Connection, timeout or cancellation errors arrive here as IOException and are wrapped with
     * that exception as the cause.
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

        // The header update precedes status checks, so a 4xx or 5xx reply still refreshes the
        // guest uid when auth is non-null.
        if (guestUid != null) {
            IxmeRioCommon.auth = IxmeRioCommon.auth?.copy(
                guestUid = guestUid
            )
        }


        // isSuccessful covers codes 200 through 299. The body can be read only once, which is why
        // each branch calls string() a single time inside use.
        response.body?.use {
            if (response.isSuccessful) {
                try {
                    // A new Gson is built for every response, registering
                    // StringNullToEmptyAdapterFactory and serializeNulls before parsing.
                    val gson = GsonBuilder().registerTypeAdapterFactory(StringNullToEmptyAdapterFactory()).serializeNulls().create()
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
                    // Any parse error, including reading message from a null result for an empty
                    // body, is caught below and reported by exception class name.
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
