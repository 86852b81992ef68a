/*
 * Builds OkHttp requests for the SDK's HTTP APIs and decodes their responses into a type the
 * caller chooses. The request builders (call, multipartCall, internalCall and
 * shortInitializedSetting) add non-null query parameters to the URL. All but
 * shortInitializedSetting also add identity headers, read from IxmeRioCommon at the moment of
 * each call. Every builder hands its Request to internalResult, which runs it on the IO dispatcher
 * with the shared client from IxmeRioCommon. The functions are inline with reified T so the
 * target type still exists when internalResult decodes the body.
 */
package cloud.ixmerio.sdk.network

import android.net.Uri
import cloud.ixmerio.sdk.common.IxmeRioCommon
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object IxmeRioNetworkModule {

    /**
     * The constant's name is passed straight to OkHttp's method(), so each constant must be an
     * upper-case HTTP verb.
     */
    enum class Method {
        GET,
        POST,
        PUT,
        DELETE,
    }

    /**
     * Returns null when a successful response has no body. Pass a body for POST and PUT, because
     * OkHttp's method() throws when those verbs get a null body.
     */
    internal suspend inline fun <reified T> call(
        method: Method,
        path: String,
        body: Any? = null,
        params: Map<String, Any?>? = null,
        header: Map<String, String> = emptyMap()
    ) : T? {
        // A non-null body is serialized with a new Gson instance and sent as UTF-8 JSON.
        val requestBody = body?.let {
            val jsonBody = Gson().toJson(body)
            jsonBody.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        }
        val request = Request.Builder()
            .url(
                Uri.parse(path)
                    .buildUpon().apply {
                        // Null values are skipped. For example, params ("page" to 2, "q" to null)
                        // on ".../list" gives ".../list?page=2". Other values are added as their
                        // toString() text.
                        params?.forEach { (k, v) ->
                            if (v != null) {
                                appendQueryParameter(k, v.toString())
                            }
                        }
                    }.build().toString()
            ).apply {
                // A user JWT takes precedence over the guest uid
                val customHeader = header.toMutableMap().apply {
                    // Only the first matching branch runs, so a request never carries both the JWT
                    // and the guest uid. These keys are set after the caller's map is copied, so
                    // they overwrite any caller value with the same key.
                    when {
                        !IxmeRioCommon.userJWT.isNullOrEmpty() -> {
                            set("Authorization", "Bearer ${IxmeRioCommon.userJWT}")
                        }
                        !IxmeRioCommon.guestUid.isNullOrEmpty() -> {
                            set("x-sl-guest-uid", "${IxmeRioCommon.guestUid}")
                        }
                    }
                    // The ad id is added whichever identity branch ran, or when neither ran.
                    if (!IxmeRioCommon.adId.isNullOrEmpty()) {
                        set("x-sl-ad-id", "${IxmeRioCommon.adId}")
                    }
                }
                // headers() replaces every header on the builder with this map.
                headers(customHeader.toHeaders())
            }.method(method.name, requestBody).build()
        return internalResult<T>(request)
    }



    /**
     * Always sends POST with the caller's prebuilt RequestBody, so the caller sets the content
     * type, such as the multipart boundary. URL and header rules are the same as in call.
     */
    @Suppress("NON_PUBLIC_CALL_FROM_PUBLIC_INLINE")
    suspend inline fun <reified T> multipartCall(
        path: String,
        body: RequestBody,
        params: Map<String, Any?>? = null,
        header: Map<String, String> = emptyMap()
    ) : T? {
        val request = Request.Builder()
            .url(
                Uri.parse(path)
                    .buildUpon().apply {
                        params?.forEach { (k, v) ->
                            if (v != null) {
                                appendQueryParameter(k, v.toString())
                            }
                        }
                    }.build().toString()
            ).apply {
                val customHeader = header.toMutableMap().apply {
                    when {
                        !IxmeRioCommon.userJWT.isNullOrEmpty() -> {
                            set("Authorization", "Bearer ${IxmeRioCommon.userJWT}")
                        }
                        !IxmeRioCommon.guestUid.isNullOrEmpty() -> {
                            set("x-sl-guest-uid", "${IxmeRioCommon.guestUid}")
                        }
                    }
                    if (!IxmeRioCommon.adId.isNullOrEmpty()) {
                        set("x-sl-ad-id", "${IxmeRioCommon.adId}")
                    }
                }
                headers(customHeader.toHeaders())
            }.method(Method.POST.name, body).build()
        return internalResult<T>(request)
    }

    /**
     * Same as call, except the body arrives as a ready RequestBody and the URL comes from prefix.
     */
    private suspend inline fun <reified T> internalCall(
        prefix: String,
        method: Method,
        body: RequestBody?,
        params: Map<String, Any?>? = null,
        header: Map<String, String> = emptyMap()
    ) : T? {
        val request = Request.Builder()
            .url(
                Uri.parse(prefix)
                    .buildUpon().apply {
                        params?.forEach { (k, v) ->
                            if (v != null) {
                                appendQueryParameter(k, v.toString())
                            }
                        }
                    }.build().toString()
            ).apply {
                val customHeader = header.toMutableMap().apply {
                    when {
                        !IxmeRioCommon.userJWT.isNullOrEmpty() -> {
                            set("Authorization", "Bearer ${IxmeRioCommon.userJWT}")
                        }
                        !IxmeRioCommon.guestUid.isNullOrEmpty() -> {
                            set("x-sl-guest-uid", "${IxmeRioCommon.guestUid}")
                        }
                    }
                    if (!IxmeRioCommon.adId.isNullOrEmpty()) {
                        set("x-sl-ad-id", "${IxmeRioCommon.adId}")
                    }
                }
                headers(customHeader.toHeaders())
            }.method(method.name, body).build()
        return internalResult<T>(request)
    }

    /**
     * Moves to Dispatchers.IO and runs the request on IxmeRioCommon's shared client, suspending
     * at await() until the response arrives.
     */
    private suspend inline fun <reified T> internalResult(request: Request) : T? = withContext(Dispatchers.IO) {
        IxmeRioCommon.getHttpClient().newCall(request)
            .await()
            .run {
                if (isSuccessful) {
                    try {
                        // A successful response with no body gives a null result.
                        body?.let { body ->
                            if (T::class == String::class){
                                body.string() as T
                            } else {
                                body.charStream().use { Gson().fromJson(it, T::class.java) }
                            }
                        }
                    } catch (e: Exception) {
                        throw e
                    }
                } else {
                    // Any status outside 200–299 throws an Exception whose message is the response
                    // body text, or null when there is no body.
                    throw Exception(this.body?.string())
                }
            }
    }



    internal suspend inline fun <reified T> shortInitializedSetting(
        apiKey: String,
        siteId: String,
    ) : T? {
        val request = Request.Builder()
            .url(
                Uri.parse("https://config.ixmerio.cloud/${apiKey}/$siteId")
                    .buildUpon().build().toString()
            ).get()
                .build()
        return internalResult<T>(request)
    }


}
