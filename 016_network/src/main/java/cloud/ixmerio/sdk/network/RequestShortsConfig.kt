/*
 * Fetches the shortform config with OkHttp and turns the asynchronous callback into a suspending
 * call. The request is enqueued, and each callback path resumes the coroutine once, either with
 * the parsed config or with an IxmeRioCommonError. Every response, successful or not, first
 * updates the guest uid in IxmeRioCommon.auth before its body is read.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.network.response.IxmeRioErrorResponse
import cloud.ixmerio.sdk.network.response.IxmeRioShortformConfig
import com.google.gson.GsonBuilder
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.io.use
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

internal suspend fun requestShortsConfig(request: Request): IxmeRioShortformConfig? =
    suspendCancellableCoroutine { cont ->
        val call = provideOkHttpClient(shortsConfigClientSetup(request)).newCall(request)
        // The cancellation handler is attached before enqueue, so it is in place before any
        // callback can resume the coroutine.
        cont.invokeOnCancellation(shortsConfigCancellation(call))

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(
                    IxmeRioCommonError(
                        IxmeRioCommonErrorData.FAILED_NETWORK,
                        e
                    )
                )
            }

            override fun onResponse(call: Call, response: Response) {
                // This runs for error responses too. When auth is null, the safe call leaves it
                // null, so this header can only update an existing guestUid and never creates
                // auth.
                response.headers["x-sl-guest-uid"]?.trim()?.let { xSlGuestUid ->
                    IxmeRioCommon.auth = IxmeRioCommon.auth?.copy(guestUid = xSlGuestUid)
                }

                // use closes the body after either branch. A null body skips both branches and
                // falls through to the UNEXPECTED_ERROR resume below.
                response.body?.use { body ->
                    if (response.isSuccessful) {
                        try {
                            val gson =
                                GsonBuilder().registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                    .serializeNulls().create()
                            // Gson returns null for an empty body, so an empty response resumes
                            // with null rather than failing.
                            cont.resume(gson.fromJson(body.string(), IxmeRioShortformConfig::class.java))
                        } catch (e: Exception) {
                            cont.resumeWithException(
                                IxmeRioCommonError(
                                    IxmeRioCommonErrorData.FAILED_JSON_PARSING,
                                    e
                                )
                            )
                        }
                    } else {
                        cont.resumeWithException(
                            try {
                                val gson =
                                    GsonBuilder().registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                        .serializeNulls().create()
                                val error = gson.fromJson(
                                    body.string(),
                                    IxmeRioErrorResponse::class.java
                                )
                                IxmeRioCommonError(response.code, error.message)
                            } catch (e: Exception) {
                                IxmeRioCommonError(response.code, response.message, e)
                            }
                        )
                    }
                } ?: cont.resumeWithException(
                    IxmeRioCommonError(
                        IxmeRioCommonErrorData.UNEXPECTED_ERROR,
                        NullPointerException()
                    )
                )
            }
        })
    }
