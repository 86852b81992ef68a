/*
 * Declares the short-form upload operations: setup, an availability check, and uploading a video
 * with its thumbnail to a given endpoint using a session secret and the video dimensions. It also
 * covers creating the short-form record and replacing a short's thumbnail. Each network step is a
 * suspend function that returns parsed response data.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.network.request.IxmeRioShortformUploadRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import cloud.ixmerio.sdk.network.response.IxmeRioUploadAvailabilityData
import cloud.ixmerio.sdk.network.response.IxmeRioUploadResult
import java.io.File

internal interface IxmeRioUploaderService {

    fun init()

    suspend fun checkForUploadAvailability(): IxmeRioUploadAvailabilityData

    suspend fun upload(
        uploadEndpoint: String,
        sessionSecret: String,
        videoPath: String,
        thumbnailPath: String,
        videoWidth: Int,
        videoHeight: Int,
        videoDuration: Long
    ): IxmeRioUploadResult

    suspend fun createShortForm(data: IxmeRioShortformUploadRequest): IxmeRioShortformData

    suspend fun updateThumbnail(accessKey: String?, thumbnailFile: File, shortsId: String): IxmeRioShortformData

}
