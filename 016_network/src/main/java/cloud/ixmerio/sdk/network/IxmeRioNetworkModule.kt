/*
 * Builds HTTP requests and runs them on the SDK's shared OkHttp client, turning responses into
 * typed values or saved files. Most entry points build the URL from the endpoint, then any
 * non-empty UTM values from IxmeRioCommon, then the non-null query entries. They pass the finished
 * Request to internalResult or downloadResult, which run the blocking call on Dispatchers.IO. An
 * error status or any exception while a request runs reaches the caller as IxmeRioException.
 * parseResult chooses how to decode the body from the reified type: File, String or Gson into T.
 */
package cloud.ixmerio.sdk.network

import android.net.Uri
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonNetwork
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

object IxmeRioNetworkModule {

    /** Base of the config URL `{configBaseUrl}/{accessKey}/{endpoint}`. */
    @Volatile
    var configBaseUrl = "https://settings.provider.example"

    /**
     * A non-null requestBodyData is serialized with Gson into a UTF-8 JSON body, and null means no
     * body. OkHttp rejects a body on GET and a missing body on POST when the request is built,
     * which happens before internalResult's try, so that error is not wrapped.
     */
    internal suspend inline fun <reified T : Any> call(
        method: Method,
        endpoint : String,
        requestBodyData : Any? = null,
        queries: Map<String, Any?>? = null,
        headers: Map<String, String> = emptyMap()
    ): T {
        val requestBody: RequestBody? = requestBodyData?.let {
            val json = Gson().toJson(it)
            val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
            json.toRequestBody(mediaType)
        }

        return internalCall(endpoint, method, requestBody, queries, headers)
    }

    @Suppress("NON_PUBLIC_CALL_FROM_PUBLIC_INLINE")
    suspend inline fun <reified T : Any> multipartCall(
        endpoint: String,
        requestBody: RequestBody?,
        queries: Map<String, Any?>? = null,
        headers: Map<String, String> = emptyMap()
    ): T {
        // Always POST, and the caller's RequestBody (for example a multipart body) is sent as
        // given, without JSON serialization.
        val method = Method.POST;
        return internalCall(endpoint, method, requestBody, queries, headers);
    }

    @PublishedApi internal suspend inline fun <reified T : Any> internalCall(
        endpoint : String,
        method : Method,
        requestBody: RequestBody?,
        queries: Map<String, Any?>? = null,
        headers: Map<String, String> = emptyMap()
    ): T {
        val requestBuilder = Request.Builder()
        val uriBuilder = Uri.parse(endpoint).buildUpon()
        IxmeRioCommon.getUtmSource()?.let {
            if (it.isNotEmpty()) uriBuilder.appendQueryParameter("utm_source", IxmeRioCommon.getUtmSource().toString())
        }
        IxmeRioCommon.getUtmMedium()?.let {
            if (it.isNotEmpty()) uriBuilder.appendQueryParameter("utm_medium", IxmeRioCommon.getUtmMedium().toString())
        }
        IxmeRioCommon.getUtmCampaign()?.let {
            if (it.isNotEmpty()) uriBuilder.appendQueryParameter("utm_campaign", IxmeRioCommon.getUtmCampaign().toString())
        }
        IxmeRioCommon.getUtmContent()?.let {
            if (it.isNotEmpty()) uriBuilder.appendQueryParameter("utm_content", IxmeRioCommon.getUtmContent().toString())
        }

        // Entries whose value is null are dropped; other values are sent as their toString() text.
        queries?.forEach { (key, value) ->
            value?.let {
                uriBuilder.appendQueryParameter(key, it.toString())
            }
        }

        val uriString = uriBuilder.build().toString()

        val urlRequestBuilder = requestBuilder.url(uriString)
        val allHeaders = headers.toMutableMap()
        // Common headers are added after the caller's, so on a shared key the value from
        // IxmeRioCommonNetwork.header replaces the caller's.
        allHeaders.putAll(IxmeRioCommonNetwork.header)

        // OkHttp checks header names and values here and throws IllegalArgumentException on
        // characters it does not allow.
        urlRequestBuilder.headers(allHeaders.toHeaders())
        val request = urlRequestBuilder.method(method.name, requestBody).build()

        return internalResult(request)
    }

    /**
     * execute() blocks, so it runs inside withContext(Dispatchers.IO). OkHttp reports isSuccessful
     * only for codes 200 to 299.
     */
    @PublishedApi internal suspend inline fun <reified T : Any> internalResult(request: Request): T = withContext(Dispatchers.IO) {
        val client = IxmeRioCommonNetwork.networkClient

        try {
            cloud.ixmerio.sdk.common.util.IxmeRioLogger.debug("$request")
            val response = client.newCall(request).execute()
            cloud.ixmerio.sdk.common.util.IxmeRioLogger.debug("$response")
            if (!response.isSuccessful) {
                val errorCode = response.code
                // HTTP/2 responses carry an empty status message, so the request URL is used as
                // the description in that case.
                val errorDescription = response.message.ifEmpty { "${request.url}" }
                cloud.ixmerio.sdk.common.util.IxmeRioLogger.debug("errorCode : ${errorCode}, ${errorDescription}")
                // Closing releases the connection before throwing, because the body is never read
                // on this path.
                response.close()
                throw IxmeRioException(errorCode, errorDescription)
            }
            // parseResult reads the body; for String and Gson types it also rejects a missing
            // body.
            return@withContext parseResult(response)
        } catch (e: Exception) {
            cloud.ixmerio.sdk.common.util.IxmeRioLogger.debug(e.stackTrace.joinToString(separator = "\n") { it.toString() })
            // Callers only ever get a IxmeRioException carrying the message text, whatever was
            // thrown inside the try.
            when (e) {
                is IxmeRioException -> {
                    throw IxmeRioException(e.message)
                }

                else -> throw IxmeRioException(e.message)
            }
        }
    }

    /**
     * URL building matches internalCall (UTM values, then non-null queries), but the request is
     * always a GET with no body, and the common headers are not added.
     */
    @Suppress("NON_PUBLIC_CALL_FROM_PUBLIC_INLINE")
    suspend inline fun download(
        endpoint : String,
        savedFile : File? = null,
        queries: Map<String, Any?>? = null,
        headers: Map<String, String> = emptyMap()
    ) : File? {
        val requestBuilder = Request.Builder()
        val uriBuilder = Uri.parse(endpoint).buildUpon()
        IxmeRioCommon.getUtmSource()?.let {
            if (it.isNotEmpty()) uriBuilder.appendQueryParameter("utm_source", IxmeRioCommon.getUtmSource().toString())
        }
        IxmeRioCommon.getUtmMedium()?.let {
            if (it.isNotEmpty()) uriBuilder.appendQueryParameter("utm_medium", IxmeRioCommon.getUtmMedium().toString())
        }
        IxmeRioCommon.getUtmCampaign()?.let {
            if (it.isNotEmpty()) uriBuilder.appendQueryParameter("utm_campaign", IxmeRioCommon.getUtmCampaign().toString())
        }
        IxmeRioCommon.getUtmContent()?.let {
            if (it.isNotEmpty()) uriBuilder.appendQueryParameter("utm_content", IxmeRioCommon.getUtmContent().toString())
        }

        queries?.forEach { (key, value) ->
            value?.let {
                uriBuilder.appendQueryParameter(key, it.toString())
            }
        }

        val uriString = uriBuilder.build().toString()

        val urlRequestBuilder = requestBuilder.url(uriString)
        val request = urlRequestBuilder.method("GET", null).build()

        // Throws NullPointerException before any request is sent when IxmeRioCommon holds no
        // context.
        val context = IxmeRioCommon.atomicContext.get()?.let {
            it
        } ?: throw NullPointerException()

        val cacheDirectory = IxmeRioCommon.getCacheDirectory(context)
        // Without a target file, save into the cache directory under the URL's last path segment
        val savedFile = savedFile ?:
            File(cacheDirectory.absolutePath, Uri.parse(endpoint).lastPathSegment ?: "${System.currentTimeMillis()}")
        return downloadResult(request, savedFile)
    }

    /**
     * The constant's name is passed directly as the HTTP method string.
     */
    enum class Method {
        GET, POST, PUT, DELETE
    }

    /** A call on the SDK's shared HTTP client. */
    fun newCall(request: Request): Call = IxmeRioCommonNetwork.networkClient.newCall(request)

    /**
     * Error handling matches internalResult. A null body returns null rather than throwing.
     */
    @PublishedApi internal suspend inline fun downloadResult(request: Request, file: File) : File? = withContext(Dispatchers.IO)  {
        val client = IxmeRioCommonNetwork.networkClient
        try {
            cloud.ixmerio.sdk.common.util.IxmeRioLogger.debug("$request")
            val response = client.newCall(request).execute()
            cloud.ixmerio.sdk.common.util.IxmeRioLogger.debug("$response")

            if (!response.isSuccessful) {
                val errorCode = response.code
                val errorDescription = response.message.ifEmpty { "${request.url}" }
                cloud.ixmerio.sdk.common.util.IxmeRioLogger.debug("errorCode : ${errorCode}, ${errorDescription}")
                response.close()
                throw IxmeRioException(errorCode, errorDescription)
            }

            cloud.ixmerio.sdk.common.util.IxmeRioLogger.verbose("$file 저장 시작")

            // Any existing file at the path is returned unchanged, even though the request has
            // already been made; its contents are not compared with the response.
            if (file.exists()) {
                cloud.ixmerio.sdk.common.util.IxmeRioLogger.verbose("$file is Exist")
                response.close()
                return@withContext file
            }

            val body = response.body ?:return@withContext null
            // Reads the whole body into memory before writing, so memory use grows with the
            // download size.
            val bytes = body.bytes()

            // 2. 바이트 배열을 File로 저장
            FileOutputStream(file).use { output ->
                output.write(bytes)
            }
            return@withContext file
        } catch (e: Exception) {
            cloud.ixmerio.sdk.common.util.IxmeRioLogger.debug(e.stackTrace.joinToString(separator = "\n") { it.toString() })
            when (e) {
                is IxmeRioException -> {
                    throw IxmeRioException(e.message)
                }

                else -> throw IxmeRioException(e.message)
            }
        }
    }


    internal suspend inline fun <reified T : Any> configInitializedSetting(
        accessKey : String,
        endpoint : String
    ) : T {
        val uriString = Uri.parse("$configBaseUrl/$accessKey/$endpoint")
            .buildUpon().build().toString()
        val request = Request.Builder().url(uriString).get().build()
        return internalResult(request)
    }

}


/**
 * Dispatches on the exact class of T. For File, the body is copied to a new temp file, and an
 * empty or missing body gives an empty file. For String, a missing body throws invalidParseBody.
 * For any other T, the body is parsed with Gson, and any parse failure is reported as
 * invalidParseBody.
 */
@PublishedApi internal inline fun <reified T : Any> parseResult(response: Response) = when (T::class.java) {
    File::class.java -> {
        val file = File.createTempFile("temp", null)
        FileOutputStream(file).use { outputStream ->
            response.body?.bytes()
                ?.let { outputStream.write(it) }
        }
        file as T
    }

    String::class.java -> response.body?.string() as? T
        ?: throw IxmeRioException(IxmeRioError.invalidParseBody)

    else -> {
        val convertable = response.body?.string()
            ?: throw IxmeRioException(IxmeRioError.invalidParseBody)

        try {
            Gson().fromJson(convertable, T::class.java)
        } catch (e: Exception) {
            throw IxmeRioException(IxmeRioError.invalidParseBody)
        }
    }
}
