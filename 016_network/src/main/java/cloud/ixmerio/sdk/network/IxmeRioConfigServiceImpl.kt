/*
 * Fetches the shortform configuration over HTTP and hands the result back to a coroutine.
 * shortsConfig builds a GET request for the access key, and fetchShortsConfig suspends until
 * OkHttp's callback resumes it with a parsed IxmeRioShortformConfig or throws an
 * IxmeRioCommonError. On every response, a guest UID header, if present, is written into the
 * shared IxmeRioCommon.auth before the body is read. The host config is fetched through
 * IxmeRioNetworkModule.configInitializedSetting instead.
 */
package cloud.ixmerio.sdk.network

import android.net.Uri
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.network.response.IxmeRioErrorResponse
import cloud.ixmerio.sdk.network.response.IxmeRioHostConfig
import cloud.ixmerio.sdk.network.response.IxmeRioShortformConfig
import com.google.gson.GsonBuilder
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Suspends until one of the resume paths below runs: transport failure, parsed success, server
 * error with a message, or a missing body.
 */
private suspend fun fetchShortsConfig(request: Request): IxmeRioShortformConfig = suspendCancellableCoroutine { cont ->
    val okHttpClient = provideOkHttpClient(request.url.shortsConfigClient())
    val call = okHttpClient.newCall(request)
    // Registered before enqueue so that cancelling the coroutine while the request is in flight
    // reaches the handler built around this call.
    cont.invokeOnCancellation(request.url.shortsConfigCancelHandler(call))

    call.enqueue(object : Callback {
        // Any IOException from OkHttp maps to FAILED_NETWORK, with the original exception kept as
        // the cause.
        override fun onFailure(call: Call, e: IOException) {
            cont.resumeWithException(
                IxmeRioCommonError(
                    IxmeRioCommonErrorData.FAILED_NETWORK,
                    e
                )
            )
        }

        override fun onResponse(call: Call, response: Response) {
            // 서버가 발급한 게스트 UID 를 응답 헤더에서 받아 IxmeRioCommon.auth 에 반영한다.
            val guestUidFromHeader = response.headers["x-sl-guest-uid"]?.trim()
            if (guestUidFromHeader != null) {
                // If auth is null, the safe call leaves it null, so the header value is dropped
                // rather than creating a new auth.
                IxmeRioCommon.auth = IxmeRioCommon.auth?.copy(guestUid = guestUidFromHeader)
            }
            // use closes the body after string() has read it, on both the success and error paths.
            response.body?.use { responseBody ->
                if (response.isSuccessful) {
                    // isSuccessful is true only for status codes 200 to 299, so any other status
                    // goes to the error branch.
                    try {
                        val fromJson = GsonBuilder()
                            .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                            .serializeNulls()
                            .create()
                            .fromJson(responseBody.string(), IxmeRioShortformConfig::class.java)
                        cont.resume(fromJson)
                    } catch (e: Exception) {
                        cont.resumeWithException(
                            IxmeRioCommonError(
                                IxmeRioCommonErrorData.FAILED_JSON_PARSING,
                                e
                            )
                        )
                    }
                } else {
                    try {
                        // Only the message field of the error body is kept. For example, a 404
                        // with the body {"message":"x"} gives code 404 and message x.
                        val errorResponse = GsonBuilder()
                            .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                            .serializeNulls()
                            .create()
                            .fromJson(
                                responseBody.string(), IxmeRioErrorResponse::class.java
                            ).message
                        cont.resumeWithException(
                            IxmeRioCommonError(
                                code = response.code,
                                message = errorResponse
                            )
                        )
                    } catch (e: Exception) {
                        // The error body was not parseable JSON, so the HTTP status text is used
                        // and the parse exception is kept as the cause.
                        cont.resumeWithException(
                            IxmeRioCommonError(
                                code = response.code,
                                message = response.message,
                                cause = e
                            )
                        )
                    }
                }
            } ?: run {
                // Reached only when response.body is null. The cause is a new NullPointerException
                // with no message.
                cont.resumeWithException(
                    IxmeRioCommonError(
                        IxmeRioCommonErrorData.UNEXPECTED_ERROR,
                        NullPointerException()
                    )
                )
            }
        }
    })
}

/**
 * Reads the SDK settings from `{IxmeRioNetworkModule.configBaseUrl}/{accessKey}/{endpoint}`:
 * "shortform" gives the shortform config, "host" the campaign and shortform hosts.
 */
internal class IxmeRioConfigServiceImpl : IxmeRioConfigService {

    override suspend fun shortsConfig(accessKey: String): IxmeRioShortformConfig {
        // Like configInitializedSetting, no UTM parameters and no common headers.
        val uriString = Uri.parse("${IxmeRioNetworkModule.configBaseUrl}/$accessKey/shortform")
            .buildUpon().build().toString()
        // Errors from the request are thrown from this suspend call as IxmeRioCommonError.
        return fetchShortsConfig(Request.Builder().url(uriString).get().build())
    }

    /**
     * Not an override of IxmeRioConfigService. The module helper performs the request for the
     * "host" endpoint.
     */
    suspend fun host(accessKey: String): IxmeRioHostConfig =
        IxmeRioNetworkModule.configInitializedSetting(accessKey, "host")
}
