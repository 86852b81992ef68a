/*
 * Sends short-form video requests to the shorts API: a multipart upload of an image and a video, a
 * check of whether uploading is allowed, and a JSON create call. The shorts base URL comes from a
 * shared cached config. When that config is absent, it is fetched once through the config service
 * and stored for later calls. Every request gets auth headers from shared common state and runs
 * through the network module on the IO dispatcher, while upload progress is passed on to the
 * listener as a percentage.
 */
package cloud.ixmerio.sdk.network

import android.net.Uri

import androidx.annotation.Keep

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.network.request.IxmeRioShortformRequestData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCreateResult
import cloud.ixmerio.sdk.network.response.IxmeRioUploadAvailabilityData
import cloud.ixmerio.sdk.network.response.IxmeRioUploadResult

import com.google.gson.Gson

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

@Keep
internal class IxmeRioUploaderServiceImpl(
    private val listener : Listener
) : IxmeRioUploaderService {

    /**
     * Used only when no shorts config is cached yet.
     */
    private val configService = IxmeRioConfigServiceImpl()

    /**
     * Throws when accessKey is null. Otherwise it returns a base that ends in a slash, so endpoint
     * E and key K give "E/sdk/v1/K/", and callers append paths such as "shorts" directly.
     */
    private suspend fun getBaseShortsUrl( accessKey: String?) : String {
        if (accessKey == null) {
            throw IxmeRioCommonError("AccessKey is null")
        }
        return buildString {
            IxmeRioNetwork.shortsConfig?.apiEndpoint.let{ apiEndpoint ->
                if(apiEndpoint != null){
                    append("$apiEndpoint/sdk/v1/$accessKey/")
                }
                else{
                    // Writing the fetched config back to the shared IxmeRioNetwork.shortsConfig
                    // lets later calls skip this fetch.
                    configService.shortsConfig(accessKey).let {
                        IxmeRioNetwork.shortsConfig = it
                        append("${it.apiEndpoint}/sdk/v1/$accessKey/")
                    }
                }

            }
        }
    }

    // Builds the request, authenticating with the user JWT or else the guest uid, plus the ad id when set
    private fun buildRequest(endpoint: String, method: IxmeRioNetworkModule.Method, body: RequestBody?): Request {
        val headers = emptyMap<String, String>().toMutableMap()
        if (!IxmeRioCommon.userJWT.isNullOrEmpty()) {
            headers["Authorization"] = "Bearer " + IxmeRioCommon.userJWT
        } else if (!IxmeRioCommon.guestUid.isNullOrEmpty()) {
            headers["x-sl-guest-uid"] = IxmeRioCommon.guestUid.toString()
        }
        // The ad id header is added whichever auth header was chosen above, or when neither was.
        if (!IxmeRioCommon.adId.isNullOrEmpty()) {
            headers["x-sl-ad-id"] = IxmeRioCommon.adId.toString()
        }
        return Request.Builder()
            .url(Uri.parse(endpoint).buildUpon().build().toString())
            .headers(headers.toHeaders())
            .method(method.name, body)
            .build()
    }

    /**
     * Posts to the endpoint the caller passes in rather than to the shorts base URL, with the
     * session secret sent as a form field next to the two files.
     */
    override suspend fun upload(endpoint: String, sessionSecret: String, imagePath: String, videoPath: String): IxmeRioUploadResult {
        // Wrapping the multipart body lets uploadProgressListener see the bytes written as the
        // body streams out.
        val customRequestBody = IxmeRioMultipartRequestBody(
            MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                addFormDataPart("sessionSecret",sessionSecret)
                addFormDataPart("image", File(imagePath).name, File(imagePath).asRequestBody("image/jpeg".toMediaTypeOrNull()))
                addFormDataPart("video", File(videoPath).name, File(videoPath).asRequestBody("video/mp4".toMediaTypeOrNull()))
            }.build()
            , uploadProgressListener
        )
        val request = buildRequest(endpoint, IxmeRioNetworkModule.Method.POST, customRequestBody)
        // The blocking network call runs on the IO dispatcher, so suspending callers on the main
        // thread are not blocked.
        return withContext(Dispatchers.IO) { IxmeRioNetworkModule.multipartCall(request) }
    }

    /**
     * Resolving the base URL may itself suspend to fetch the config before the GET is sent.
     */
    override suspend fun checkForUploadAvailability(): IxmeRioUploadAvailabilityData {
        val request = buildRequest(
            "${getBaseShortsUrl(IxmeRioCommon.accessKey)}shorts/uploadable",
            IxmeRioNetworkModule.Method.GET,
            null
        )
        return withContext(Dispatchers.IO) { IxmeRioNetworkModule.call(request) }
    }

    /**
     * Gson serializes the whole request data object into the JSON body posted to the shorts path.
     */
    override suspend fun createShortForm(data: IxmeRioShortformRequestData): IxmeRioShortformCreateResult {
        val request = buildRequest(
            "${getBaseShortsUrl(IxmeRioCommon.accessKey)}shorts",
            IxmeRioNetworkModule.Method.POST,
            Gson().toJson(data).toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        )
        return withContext(Dispatchers.IO) { IxmeRioNetworkModule.call(request) }
    }

    private val uploadProgressListener = object  : IxmeRioMultipartRequestBody.Listener {
        override fun onRequestProgress(bytesWritten: Long, contentLength: Long) {
            // Uses float division truncated to an Int, so 2,499 of 10,000 bytes gives 24 and 2,500
            // gives 25.
            val progressPercent = ((bytesWritten.toFloat()/ contentLength.toFloat()) * 100).toInt()
            val log = ("""upload progress >> ${progressPercent}% bytesWritten=$bytesWritten, contentLength=$contentLength}""")
            debugIxmeRioLog(log)
            listener.onProgress(progressPercent)
        }
    }

    @Keep
    internal interface Listener{
        /**
         * Receives the integer percentage computed by uploadProgressListener on each progress
         * callback.
         */
        fun onProgress(progress : Int)
    }

}
