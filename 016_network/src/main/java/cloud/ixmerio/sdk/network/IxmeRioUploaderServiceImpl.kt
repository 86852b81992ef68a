/*
 * Sends the SDK's shortform upload requests: a multipart video-and-thumbnail upload to a
 * caller-supplied endpoint, a thumbnail replacement, an upload-availability check and shortform
 * creation. The last three build their URL from the shorts API endpoint in the network config plus
 * an access key, and fail before any request if the key is null. Progress of the main upload goes
 * from the multipart body wrapper through uploadProgressListener to the constructor's Listener as
 * a whole percentage, and init resets it to 0. Every request goes through IxmeRioNetworkModule
 * with empty headers.
 */
package cloud.ixmerio.sdk.network

import androidx.annotation.Keep

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.network.IxmeRioNetworkModule.Method
import cloud.ixmerio.sdk.network.request.IxmeRioShortformUploadRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import cloud.ixmerio.sdk.network.response.IxmeRioUploadAvailabilityData
import cloud.ixmerio.sdk.network.response.IxmeRioUploadResult

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * for internal use only
 */
@Keep
internal class IxmeRioUploaderServiceImpl(private val listener: Listener):
    IxmeRioUploaderService {

    @Keep
    fun interface Listener {
        fun onProgress(progress: Int)
    }

    private val configService = IxmeRioConfigServiceImpl()
    override fun init() {
        listener.onProgress(0)
    }

    /**
     * The result ends in a slash so callers append paths directly: with endpoint E and key k it
     * gives "E/sdk/v1/k/", and updateThumbnail then adds "shortform/<id>/thumbnail".
     */
    private suspend fun getBaseShortsUrl(accessKey: String?): String {
        if (accessKey == null) throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY)
        val baseURL = IxmeRioNetwork.getSafeShortsConfig().shortformApiEndpoint
        return "$baseURL/sdk/v1/$accessKey/"
    }

    private val uploadProgressListener = object : IxmeRioNetworkMultipartRequestBody.Listener {
        override fun onRequestProgress(bytesWritten: Long, contentLength: Long) {
            // Float division keeps fractions before truncation: 512 of 2048 bytes gives 25.0, so
            // 25 is reported.
            val progress =(bytesWritten.toFloat() /contentLength *100).toInt()
            "upload progress >> $progress% bytesWritten=$bytesWritten, contentLength=$contentLength}".debugIxmeRioLog()
            listener.onProgress(progress)
        }
    }

    /**
     * The session secret travels as a form field, not a header. The built body is wrapped so that
     * writing it reports progress to the constructor's listener. Dimensions and duration are sent
     * as decimal strings.
     */
    override suspend fun upload(
        uploadEndpoint: String,
        sessionSecret: String,
        videoPath: String,
        thumbnailPath: String,
        videoWidth: Int,
        videoHeight: Int,
        videoDuration: Long
    ): IxmeRioUploadResult {
        val thumbnail = File(thumbnailPath)
        val videoFile = File(videoPath)

        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("sessionSecret", sessionSecret)
            .addFormDataPart("image", thumbnail.name, thumbnail.asRequestBody("image/jpeg".toMediaTypeOrNull()))
            .addFormDataPart("video", videoFile.name, videoFile.asRequestBody("video/mp4".toMediaTypeOrNull()))
            .addFormDataPart("videoWidth", videoWidth.toString())
            .addFormDataPart("videoHeight", videoHeight.toString())
            .addFormDataPart("videoDuration", videoDuration.toString())
            .build()
            .let { IxmeRioNetworkMultipartRequestBody(it, uploadProgressListener) }

        return IxmeRioNetworkModule.multipartCall(
            endpoint = uploadEndpoint,
            headers = mapOf(),
            requestBody = requestBody
        )
    }

    override suspend fun updateThumbnail(
        accessKey: String?,
        thumbnailFile: File,
        shortsId: String
    ): IxmeRioShortformData {
        // Unlike the other URL-building calls, this one uses the key passed in, so a null key
        // throws NOT_INITIALIZED_ACCESS_KEY before the file is read.
        val endpoint = "${getBaseShortsUrl(accessKey)}shortform/$shortsId/thumbnail"

        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file",
                thumbnailFile.name, thumbnailFile.asRequestBody("image/jpeg".toMediaTypeOrNull()))
            .build()
            .let {
                // Progress for thumbnail replacement is discarded, so the constructor's listener
                // only hears about upload.
                IxmeRioNetworkMultipartRequestBody(it, object : IxmeRioNetworkMultipartRequestBody.Listener {
                    override fun onRequestProgress(bytesWritten: Long, contentLength: Long) {
                    }
                })
            }


        return IxmeRioNetworkModule.multipartCall(
            endpoint = endpoint, requestBody = requestBody, headers = mapOf()
        )
    }
    override suspend fun checkForUploadAvailability(): IxmeRioUploadAvailabilityData {
        // The request is a GET with no body, and the response is returned as
        // IxmeRioUploadAvailabilityData.
        val endpoint = "${getBaseShortsUrl(IxmeRioCommon.getAccessKey())}shortform/uploadable"

        return IxmeRioNetworkModule.call(
            endpoint = endpoint,
            headers = mapOf(),
            requestBodyData = null,
            method = Method.GET,
        )
    }

    override suspend fun createShortForm(data: IxmeRioShortformUploadRequest): IxmeRioShortformData {
        // The request data is sent as the body of a POST to the shortform path, with no trailing
        // segment.
        val endpoint = "${getBaseShortsUrl(IxmeRioCommon.getAccessKey())}shortform"

        return IxmeRioNetworkModule.call(
            endpoint = endpoint,
            headers = mapOf(),
            requestBodyData = data,
            method = Method.POST,
        )
    }
}
