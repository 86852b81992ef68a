/*
 * Adapts an OkHttp Callback to a suspended coroutine, completing its CancellableContinuation once
 * per call. Header handling runs first: a trimmed x-sl-guest-uid value replaces the guestUid in
 * IxmeRioCommon.auth whatever the status. The body is then decoded with Gson, either as generic
 * JSON for 2xx codes or as IxmeRioErrorResponse otherwise. Any decoding problem, a null body or a
 * network failure ends as a IxmeRioCommonError whose message names the exception class.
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

internal class IxmeRioNetworkModuleInternalCallCallback(private val continuation: CancellableContinuation<Any?>): Callback {

    /**
     * No response exists here, so the guest uid is left untouched and the coroutine fails with the
     * IOException as cause.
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
        // trim strips surrounding whitespace, and an absent header leaves auth unchanged.
        val guestUid = response.headers["x-sl-guest-uid"]
            ?.trim()


        if (guestUid != null) {
            IxmeRioCommon.auth = IxmeRioCommon.auth?.copy(
                guestUid = guestUid
            )
        }

        // A null body skips the block and falls to the elvis branch, which reports a
        // NullPointerException-named network error.
        response.body?.use {
            if (response.isSuccessful) {
                try {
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
                    // For non-2xx codes the body is expected to be a IxmeRioErrorResponse, and
                    // its message becomes the error text.
                    val errorResponse = gson.fromJson(it.string(), IxmeRioErrorResponse::class.java)
                    // An empty error body parses to null, so reading message throws and the catch
                    // below substitutes the generic network error.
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
