/*
 * Bridges an OkHttp callback to a suspended coroutine for the related short-form collection
 * request. Before reading the body, it copies the trimmed guest id from the response header into
 * the shared IxmeRioCommon.auth, but only when auth is already set. A successful status resumes
 * with the body parsed as IxmeRioShortformCollectionResponse. Any other status resumes with
 * IxmeRioErrorResponse's message. Transport failures, a missing body and parse exceptions resume
 * with a localized network-error string naming the exception class.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.network.response.IxmeRioErrorResponse
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionResponse
import com.google.gson.GsonBuilder
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Resumes the continuation once per response: with the parsed collection on a successful status,
 * otherwise with IxmeRioCommonError.
 */
class RelatedCallback(
    private val continuation: CancellableContinuation<IxmeRioShortformCollectionResponse>,
) : Callback {
    /**
     * No response arrived, so the error text names the IOException's class and keeps it as the
     * cause; with no stored context the message is null.
     */
    override fun onFailure(call: Call, e: IOException) {
        val context = IxmeRioCommon.atomicContext.get()
        ContinuationResumer.resumeWithError(
            IxmeRioCommonError(
                context?.getString(
                    R.string.ixmerio_common_network_error,
                    e.javaClass.simpleName
                ), e
            ), continuation
        )
    }

    override fun onResponse(
        call: Call,
        response: Response
    ) {
        // 헤더에서 guestUid 갱신
        response.headers["x-sl-guest-uid"]?.trim()?.let { newGuestUid ->
            IxmeRioCommon.auth = IxmeRioCommon.auth?.copy(guestUid = newGuestUid)
        }

        val body = response.body
        // A missing body is reported like a network failure naming NullPointerException, returning
        // before any parsing.
        if (body == null) {
            val context = IxmeRioCommon.atomicContext.get()
            ContinuationResumer.resumeWithError(
                IxmeRioCommonError(
                    context?.getString(
                        R.string.ixmerio_common_network_error,
                        NullPointerException().javaClass.simpleName
                    ), NullPointerException()
                ), continuation
            )
            return
        }

        // use closes the body afterwards, and since string() can be consumed only once, each
        // branch calls it exactly once.
        body.use { rb ->
            try {
                if (response.isSuccessful) {
                    val dto = GsonBuilder().apply {
                        registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                        serializeNulls()
                    }.create().fromJson(rb.string(), IxmeRioShortformCollectionResponse::class.java)
                    continuation.resume(dto)
                } else {
                    val error = GsonBuilder().apply {
                        registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                        serializeNulls()
                    }.create().fromJson(rb.string(), IxmeRioErrorResponse::class.java)
                    // The parsed server message becomes the exception message with no cause
                    // attached, e.g. for a 404.
                    continuation.resumeWithException(IxmeRioCommonError(error.message))
                }
            } catch (e: Exception) {
                // Malformed JSON or a failed read in either branch lands here and is reported like
                // a network failure.
                val context = IxmeRioCommon.atomicContext.get()
                continuation.resumeWithException(
                    IxmeRioCommonError(
                        context?.getString(
                            R.string.ixmerio_common_network_error,
                            e.javaClass.simpleName
                        ), e
                    )
                )
            }
        }
    }
}
