/*
 * Uploads a video and its thumbnail, then registers them as a shortform and reports the outcome
 * through LiveData. One call to createShortform runs the whole sequence in a coroutine: init the
 * uploader service, check upload availability, upload the files, then create the shortform from
 * the returned video id and thumbnail URL. The uploading flag is shared state that blocks
 * overlapping calls until the sequence finishes. The result lands in either success or error, and
 * uploading is cleared afterwards.
 */
package cloud.ixmerio.sdk.editor.upload

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.utils.IxmeRioBaseViewModel
import cloud.ixmerio.sdk.editor.IxmeRioVideoUploader
import cloud.ixmerio.sdk.network.IxmeRioUploaderService
import cloud.ixmerio.sdk.network.request.IxmeRioClip
import cloud.ixmerio.sdk.network.request.IxmeRioShortFormData
import cloud.ixmerio.sdk.network.request.IxmeRioShortformCard
import cloud.ixmerio.sdk.network.request.IxmeRioShortformDetail
import cloud.ixmerio.sdk.network.request.IxmeRioShortformStatus
import cloud.ixmerio.sdk.network.request.IxmeRioShortformUploadRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The shortform's open status is read from the global IxmeRioVideoUploader.data at request time,
 * not passed in.
 */
internal class IxmeRioVideoUploadViewModel(lifeCycle: Lifecycle, private val uploaderService: IxmeRioUploaderService): IxmeRioBaseViewModel(lifeCycle) {
    /**
     * Set before the coroutine starts and cleared only in finally, so it spans the whole upload
     * sequence.
     */
    private val _isUploading = MutableLiveData<Boolean>()
    private val _success = MutableLiveData<IxmeRioShortformData>()
    private val _error = MutableLiveData<Throwable>()

    /**
     * loading 여부
     *
     * Observe 여부 상관 없이 .value 로 접근이 가능합니다.
     */
    val isUploading : LiveData<Boolean> get() = _isUploading
    /**
     * 업로드 성공 여부
     *
     * Observe 여부 상관 없이 .value 로 접근이 가능합니다.
     *
     * 업로드 실패 시 error 를 통해 원인을 확인할 수 있습니다.
     */
    val success : LiveData<IxmeRioShortformData> get() = _success
    /**
     * 업로드 에러
     *
     * Observe 여부 상관 없이 .value 로 접근이 가능합니다.
     *
     * 업로드 실패 시 error 를 통해 원인을 확인할 수 있습니다.
     */
    val error : LiveData<Throwable> get() = _error

    fun createShortform(videoPath: String, thumbnailPath: String, title: String, description: String, tags: List<String>, width : Int, height : Int, duration : Long) {
        // A second call while an upload runs is dropped silently, with no error posted.
        if(_isUploading.value == true) {
            return
        }

        // Set synchronously before launch, so an immediate repeat call already sees true and
        // returns.
        _isUploading.value = true

        viewModelScope.launch {
            try {
                debugIxmeRioLog("upload thumbnail : $thumbnailPath, videoPath : $videoPath")
                // The service is initialised before the availability check, and the check's
                // endpoint and secret feed the upload.
                uploaderService.init()
                val uploaderData = uploaderService.checkForUploadAvailability()
                val uploadApiEndpoint = uploaderData.uploadApiEndpoint
                val sessionSecret = uploaderData.sessionSecret
                // If either value is null, the error is posted, and finally still clears the
                // uploading flag.
                if(uploadApiEndpoint != null && sessionSecret != null) {
                    val uploaded = uploaderService.upload(uploadApiEndpoint, sessionSecret, videoPath, thumbnailPath, width, height, duration)
                    // One VIDEO card is built whose single clip spans 0 to duration, e.g.
                    // IxmeRioClip(0, 15000) for duration 15000.
                    val request = IxmeRioShortformUploadRequest(
                        IxmeRioShortFormData(
                            shortsType = "CARD",
                            shortsDetail = IxmeRioShortformDetail(
                                title = title,
                                description = description,
                                tags = tags
                            ),
                            cards = mutableListOf(IxmeRioShortformCard(
                                cardType = "VIDEO",
                                source = "media",
                                videoId = uploaded.videoId,
                                specifiedScreenshotUrl = uploaded.thumbnailImageUrl,
                                clips = arrayListOf(IxmeRioClip(0,duration))
                            ))
                        ),
                        if(IxmeRioVideoUploader.data.isOpenedContents) IxmeRioShortformStatus.OPENED else IxmeRioShortformStatus.CLOSED
                    )
                    val shortform = uploaderService.createShortForm(request)
                    debugIxmeRioLog("Shortform created : $shortform")
                    _success.value = shortform
                } else {
                    throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CONFIG)
                }
            } catch (e: Exception) {
                    // Any exception from init, the check, the upload or creation ends up here, and
                    // success keeps its previous value.
                    _error.value = e
            } finally {
                // Uploading stays true for 500 ms more after success or failure, so calls in that
                // window are still ignored.
                delay(500L)
                _isUploading.value = false
            }
        }
    }
}
