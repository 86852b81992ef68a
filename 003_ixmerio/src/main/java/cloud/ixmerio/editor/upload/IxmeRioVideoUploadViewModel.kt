/*
 * Uploads a recorded video and its thumbnail, then registers them as a shortform and reports
 * progress, result and failure through LiveData. createShortform runs one coroutine in a fixed
 * order: initialise the uploader service, fetch the endpoint and session secret, read the video's
 * width and height, upload the files, then create the shortform from the returned video id. The
 * uploading flag is shared state that blocks a second run from starting while one is in progress.
 */
package cloud.ixmerio.editor.upload

import android.media.MediaMetadataRetriever
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.utils.IxmeRioBaseViewModel
import cloud.ixmerio.sdk.network.IxmeRioUploaderService
import cloud.ixmerio.sdk.network.request.IxmeRioClip
import cloud.ixmerio.sdk.network.request.IxmeRioShortFormData
import cloud.ixmerio.sdk.network.request.IxmeRioShortformCard
import cloud.ixmerio.sdk.network.request.IxmeRioShortformDetail
import cloud.ixmerio.sdk.network.request.IxmeRioShortformUploadRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IxmeRioVideoUploadViewModel internal constructor(
    lifeCycle: Lifecycle,
    private val uploaderService: IxmeRioUploaderService,
) : IxmeRioBaseViewModel(lifeCycle) {
    /**
     * Starts null, which the guard treats the same as false, and stays true until half a second
     * after a run ends.
     */
    private val _isUploading = MutableLiveData<Boolean>()
    val isUploading: LiveData<Boolean> get() = _isUploading
    /**
     * Success and error keep their last value, so an observer attached later still receives the
     * outcome of the previous run.
     */
    private val _success = MutableLiveData<IxmeRioShortformData>()
    val success : LiveData<IxmeRioShortformData>
        get() = _success
    private val _error = MutableLiveData<Throwable>()
    val error : LiveData<Throwable>
        get() = _error

    /**
     * duration is passed on as a Long both as the uploaded length and as the clip's end; for
     * example, 15 becomes 15L and IxmeRioClip(0, 15).
     */
    fun createShortform(thumbnailPath : String, videoPath : String, title : String, description: String, tags : List<String>, duration : Int) {
        // A call made while a run is active is dropped without posting anything, and assigning
        // .value requires the main thread.
        if (_isUploading.value == true){
            return
        }
        _isUploading.value = true
        viewModelScope.launch {
            try {
                debugIxmeRioLog("upload thumbnail : $thumbnailPath, videoPath : $videoPath")
                uploaderService.init()
                val data = uploaderService.checkForUploadAvailability()
                // A missing endpoint or session secret ends the upload with an error posted, and
                // the finally block still clears the uploading flag.
                val apiEndpoint = data.uploadApiEndpoint ?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CONFIG)
                val secret = data.sessionSecret ?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CONFIG)
                // The upload form also takes the video's size, read from the encoded file.
                val (width, height) = MediaMetadataRetriever().use { r ->
                    r.setDataSource(videoPath)
                    // A missing or non-numeric key yields 0, so a file without size metadata is
                    // uploaded as 0 by 0 rather than failing; "1920" gives 1920.
                    listOf(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).map { r.extractMetadata(it)?.toIntOrNull() ?: 0 }
                }
                // The returned videoId is the only link between the uploaded file and the
                // shortform card built below.
                val uploadResponseData = uploaderService.upload(
                    apiEndpoint,
                    secret,
                    videoPath,
                    thumbnailPath,
                    width,
                    height,
                    duration.toLong()
                )
                //createShortForm
                val ixmerio = uploaderService
                // The request holds one video card whose single clip runs from 0 to duration,
                // covering the whole video.
                val request = IxmeRioShortformUploadRequest(
                    shorts = IxmeRioShortFormData(
                        "CARD",
                        shortsDetail = IxmeRioShortformDetail(
                            title,
                            description,
                            tags
                        ),
                        cards = mutableListOf(
                            IxmeRioShortformCard(
                                "VIDEO",
                                "media",
                                videoId = uploadResponseData.videoId,
                                null,
                                arrayListOf(
                                    IxmeRioClip(0, duration.toLong())
                                )
                            )
                        )
                    )
                )
                val createResult = ixmerio.createShortForm(request)
                debugIxmeRioLog("Shortform created : $createResult")
                _success.value = createResult
            } catch (e : Exception){
                _error.value = e
            } finally {
                // Holds the flag true briefly after success or failure, so repeat calls in that
                // window are also ignored.
                delay(500)
                _isUploading.value = false
            }
        }
    }


}
