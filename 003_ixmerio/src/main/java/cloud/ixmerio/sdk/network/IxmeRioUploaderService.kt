/*
 * Declares the operations for uploading a thumbnail and a video, creating a short-form entry and
 * checking whether uploading is available, plus a non-suspending init. Each suspending call
 * returns a nullable result.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.network.request.IxmeRioShortformUploadRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCreateResult
import cloud.ixmerio.sdk.network.response.IxmeRioUploadAvailabilityData
import cloud.ixmerio.sdk.network.response.IxmeRioUploadResult

internal interface IxmeRioUploaderService {

    fun init()
    suspend fun upload(uploadEndpoint: String, sessionSecret: String, thumbnailPath: String, videoPath: String): IxmeRioUploadResult?

    suspend fun createShortForm(data: IxmeRioShortformUploadRequest): IxmeRioShortformCreateResult?

    suspend fun checkForUploadAvailability(): IxmeRioUploadAvailabilityData?
}
