/*
 * Calls the SDK's shortform and video-filter HTTP endpoints and turns their JSON replies into
 * response objects. Each method builds a base URL from the configured API endpoint and the access
 * key, appends the path, adds any non-empty UTM values as query parameters, copies the shared
 * header map and sends the request through IxmeRioNetworkModule. Gson does the JSON work in both
 * directions. The methods keep no state of their own, so they can be called in any order once an
 * access key exists.
 */
package cloud.ixmerio.sdk.network

import android.net.Uri

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.IxmeRioCommonNetwork
import cloud.ixmerio.sdk.network.request.IxmeRioShortformCollectionRequest
import cloud.ixmerio.sdk.network.request.IxmeRioShortformRelatedRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionResponse
import cloud.ixmerio.sdk.network.response.IxmeRioShortformFilterResponse

import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Each method follows the same three steps: resolve the URL, build an immutable OkHttp request on
 * the caller's dispatcher, then execute it on the IO dispatcher and map the outcome to a parsed
 * object or an IxmeRioCommonError.
 */
internal class IxmeRioShortformServiceImpl: IxmeRioShortformService {

    /**
     * Produces the common prefix that every endpoint path is appended to, for example an endpoint
     * "E" and key "k1" give "E/sdk/v1/k1/", so "shortform/collection" becomes
     * "E/sdk/v1/k1/shortform/collection".
     */
    private suspend fun getBaseShortsUrl(accessKey: String?): String{
        // The null check runs before the config is read, so a missing key fails with
        // NOT_INITIALIZED_ACCESS_KEY without touching the network config.
        if(accessKey == null) throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY)
        return ((IxmeRioNetwork.getSafeShortsConfig()).shortformApiEndpoint)+"/sdk/v1/$accessKey/"
    }

    override suspend fun collection(
        accessKey: String?,
        request: IxmeRioShortformCollectionRequest?
    ): IxmeRioShortformCollectionResponse {
        val method = IxmeRioNetworkModule.Method.POST
        val endpoint = getBaseShortsUrl(accessKey) + "shortform/collection"
        // The request object is sent as its Gson JSON form; when request is null, body is null and
        // no JSON is produced.
        val body = request?.let {
            Gson().toJson(it).toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        }
        val httpRequest = Request.Builder()
            .apply {
                // Uri.Builder is used so that the appended query values are percent-encoded
                // instead of being concatenated raw onto the endpoint string.
                val uriBuilder = Uri.parse(endpoint).buildUpon()
                // The UTM values are read from IxmeRioCommon each time a request is built; a value
                // that is null or empty adds no parameter, so with only source "app" set the URL
                // gets just "?utm_source=app".
                IxmeRioCommon.getUtmSource()?.let {
                    if(it.isNotEmpty()) uriBuilder.appendQueryParameter("utm_source", it.toString())
                }
                IxmeRioCommon.getUtmMedium()?.let {
                    if(it.isNotEmpty()) uriBuilder.appendQueryParameter("utm_medium", it.toString())
                }
                IxmeRioCommon.getUtmCampaign()?.let {
                    if(it.isNotEmpty()) uriBuilder.appendQueryParameter("utm_campaign", it.toString())
                }
                IxmeRioCommon.getUtmContent()?.let {
                    if(it.isNotEmpty()) uriBuilder.appendQueryParameter("utm_content", it.toString())
                }
                url(uriBuilder.build().toString())
                // Headers are copied from IxmeRioCommonNetwork.header when the request is built,
                // replacing any set earlier; later changes to that map do not reach this request.
                headers(emptyMap<String, String>().toMutableMap().apply{
                    putAll(IxmeRioCommonNetwork.header)
                }.toHeaders())
            }
            .method(method.name, body)
            .build()
        // The blocking call runs on the IO dispatcher
        return withContext(Dispatchers.IO) {
            // use closes the response once the block ends, whether the block returns a parsed
            // object or throws; an IOException from execute itself propagates to the caller.
            IxmeRioNetworkModule.newCall(httpRequest).execute().use {
                // The body is read once, as a string, before the status check, because the stream
                // cannot be reread after use closes it.
                val responseBody = it.body?.string()
                if (it.isSuccessful) {
                    // Gson returns null for a null or empty body, and that case is turned into a
                    // NullPointerException, so a 2xx reply with no content still fails instead of
                    // returning null.
                    Gson().fromJson(responseBody, IxmeRioShortformCollectionResponse::class.java) ?: throw NullPointerException()
                }
                else {
                    // Any status outside 200 to 299 is reported as INVALID_NETWORK_RESPONSE, and
                    // the error body that was read is discarded.
                    throw IxmeRioCommonError(IxmeRioCommonErrorData.INVALID_NETWORK_RESPONSE)
                }
            }
        }
    }

    /**
     * Uses the same request and response handling as collection; only the path and the request
     * type differ, and the reply is parsed as a collection response.
     */
    override suspend fun related(
        accessKey: String?,
        request: IxmeRioShortformRelatedRequest?
    ): IxmeRioShortformCollectionResponse {
        val method = IxmeRioNetworkModule.Method.POST
        val endpoint = getBaseShortsUrl(accessKey) + "shortform/related"
        val body = request?.let {
            Gson().toJson(it).toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        }
        val httpRequest = Request.Builder()
            .apply {
                val uriBuilder = Uri.parse(endpoint).buildUpon()
                IxmeRioCommon.getUtmSource()?.let {
                    if(it.isNotEmpty()) uriBuilder.appendQueryParameter("utm_source", it.toString())
                }
                IxmeRioCommon.getUtmMedium()?.let {
                    if(it.isNotEmpty()) uriBuilder.appendQueryParameter("utm_medium", it.toString())
                }
                IxmeRioCommon.getUtmCampaign()?.let {
                    if(it.isNotEmpty()) uriBuilder.appendQueryParameter("utm_campaign", it.toString())
                }
                IxmeRioCommon.getUtmContent()?.let {
                    if(it.isNotEmpty()) uriBuilder.appendQueryParameter("utm_content", it.toString())
                }
                url(uriBuilder.build().toString())
                headers(emptyMap<String, String>().toMutableMap().apply{
                    putAll(IxmeRioCommonNetwork.header)
                }.toHeaders())
            }
            .method(method.name, body)
            .build()
        // The blocking call runs on the IO dispatcher
        return withContext(Dispatchers.IO) {
            IxmeRioNetworkModule.newCall(httpRequest).execute().use {
                val responseBody = it.body?.string()
                if (it.isSuccessful) {
                    Gson().fromJson(responseBody, IxmeRioShortformCollectionResponse::class.java) ?: throw NullPointerException()
                }
                else {
                    throw IxmeRioCommonError(IxmeRioCommonErrorData.INVALID_NETWORK_RESPONSE)
                }
            }
        }
    }

    /**
     * Asks for specific items by ID with a GET request, so the IDs travel in the query string
     * rather than in a body.
     */
    override suspend fun get(
        accessKey: String?,
        ids: List<String>
    ): IxmeRioShortformCollectionResponse {
        val method = IxmeRioNetworkModule.Method.GET
        val endpoint = getBaseShortsUrl(accessKey) + "shortform/ids"
        // Empty IDs are dropped before joining, so ["a", "", "b"] becomes "a,b"; an empty list
        // still sends ids as an empty string, because that value is not null and passes the filter
        // at the append step below.
        val params: Map<String, Any?> = mapOf(
            Pair("ids", ids.filter{ it.isNotEmpty() }.joinToString(",")),
            Pair("keepEmpty", true)
        )
        val httpRequest = Request.Builder()
            .apply {
                val uriBuilder = Uri.parse(endpoint).buildUpon()
                IxmeRioCommon.getUtmSource()?.let {
                    if(it.isNotEmpty()) uriBuilder.appendQueryParameter("utm_source", it.toString())
                }
                IxmeRioCommon.getUtmMedium()?.let {
                    if(it.isNotEmpty()) uriBuilder.appendQueryParameter("utm_medium", it.toString())
                }
                IxmeRioCommon.getUtmCampaign()?.let {
                    if(it.isNotEmpty()) uriBuilder.appendQueryParameter("utm_campaign", it.toString())
                }
                IxmeRioCommon.getUtmContent()?.let {
                    if(it.isNotEmpty()) uriBuilder.appendQueryParameter("utm_content", it.toString())
                }
                // These parameters are appended after the UTM ones, so a URL reads
                // "?utm_source=app&ids=a%2Cb&keepEmpty=true"; entries with a null value would be
                // skipped, and keepEmpty becomes the text "true".
                params.forEach {
                    it.value?.let { item ->
                        uriBuilder.appendQueryParameter(it.key, item.toString())
                    }
                }
                url(uriBuilder.build().toString())
                headers(emptyMap<String, String>().toMutableMap().apply{
                    putAll(IxmeRioCommonNetwork.header)
                }.toHeaders())
            }
            .method(method.name, null)
            .build()
        // The blocking call runs on the IO dispatcher
        return withContext(Dispatchers.IO) {
            IxmeRioNetworkModule.newCall(httpRequest).execute().use {
                val responseBody = it.body?.string()
                if (it.isSuccessful) {
                    Gson().fromJson(responseBody, IxmeRioShortformCollectionResponse::class.java) ?: throw NullPointerException()
                }
                else {
                    throw IxmeRioCommonError(IxmeRioCommonErrorData.INVALID_NETWORK_RESPONSE)
                }
            }
        }
    }

    /**
     * Takes no request object and no extra parameters; its only inputs are the access key, the UTM
     * values and the shared headers.
     */
    override suspend fun filters(accessKey: String?): IxmeRioShortformFilterResponse {
        val method = IxmeRioNetworkModule.Method.GET
        val endpoint = getBaseShortsUrl(accessKey) + "video/edit/filters"
        val httpRequest = Request.Builder()
            .apply {
                val uriBuilder = Uri.parse(endpoint).buildUpon()
                IxmeRioCommon.getUtmSource()?.let {
                    if(it.isNotEmpty()) uriBuilder.appendQueryParameter("utm_source", it.toString())
                }
                IxmeRioCommon.getUtmMedium()?.let {
                    if(it.isNotEmpty()) uriBuilder.appendQueryParameter("utm_medium", it.toString())
                }
                IxmeRioCommon.getUtmCampaign()?.let {
                    if(it.isNotEmpty()) uriBuilder.appendQueryParameter("utm_campaign", it.toString())
                }
                IxmeRioCommon.getUtmContent()?.let {
                    if(it.isNotEmpty()) uriBuilder.appendQueryParameter("utm_content", it.toString())
                }
                url(uriBuilder.build().toString())
                headers(emptyMap<String, String>().toMutableMap().apply{
                    putAll(IxmeRioCommonNetwork.header)
                }.toHeaders())
            }
            .method(method.name, null)
            .build()
        // The blocking call runs on the IO dispatcher
        return withContext(Dispatchers.IO) {
            IxmeRioNetworkModule.newCall(httpRequest).execute().use {
                val responseBody = it.body?.string()
                if (it.isSuccessful) {
                    // The same success and failure rules as the shortform calls apply, but the
                    // body is parsed into IxmeRioShortformFilterResponse.
                    Gson().fromJson(responseBody, IxmeRioShortformFilterResponse::class.java) ?: throw NullPointerException()
                }
                else {
                    throw IxmeRioCommonError(IxmeRioCommonErrorData.INVALID_NETWORK_RESPONSE)
                }
            }
        }
    }
}
