/*
 * Holds the editing state for one video and exposes it to the UI as LiveData through read-only
 * getters: the video URI, its size and rotation, the first frame, thumbnails, the filter choice
 * and intensity, and encoding progress and results. setVideoUri loads the metadata and first
 * frame. getThumbnails and encoding launch coroutines that hand this instance to getThumbnailsTask
 * and runEncoding, which can call back into getCommand, encodingTask, getFirstFrame, getCodecName
 * and createShortform. getCommand reads the current filter and intensity when it builds the FFmpeg
 * command, so they must be chosen before encoding starts. encodingTask and getCodecName turn
 * FFmpegKit's async callbacks into suspend calls, and createShortform uploads a finished file and
 * registers it as a shortform.
 */
package cloud.ixmerio.sdk.editor.edit

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build

import androidx.annotation.FloatRange
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.getFrame
import cloud.ixmerio.sdk.common.extension.isVideoFile
import cloud.ixmerio.sdk.common.utils.IxmeRioBaseViewModel
import cloud.ixmerio.sdk.common.utils.IxmeRioTimeUtil
import cloud.ixmerio.sdk.editor.IxmeRioEditorResultData
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditorVideoQuality
import cloud.ixmerio.sdk.editor.IxmeRioVideoUploader
import cloud.ixmerio.sdk.editor.edit.trim.model.IxmeRioVideoEditInfo
import cloud.ixmerio.sdk.editor.edit.trim.model.IxmeRioVideoInfo
import cloud.ixmerio.sdk.filter.parser.CGEconfigParser
import cloud.ixmerio.sdk.network.IxmeRioUploaderService
import cloud.ixmerio.sdk.network.request.IxmeRioClip
import cloud.ixmerio.sdk.network.request.IxmeRioShortFormData
import cloud.ixmerio.sdk.network.request.IxmeRioShortformCard
import cloud.ixmerio.sdk.network.request.IxmeRioShortformDetail
import cloud.ixmerio.sdk.network.request.IxmeRioShortformStatus
import cloud.ixmerio.sdk.network.request.IxmeRioShortformUploadRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFprobeKit
import com.arthenica.ffmpegkit.Level

import java.io.File
import java.util.concurrent.Executors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref

/**
 * ViewModel responsible for managing video editing within the provided view scope.
 *
 * This ViewModel handles video trimming, encoding operations, and manages the state
 * of the video editing process. It interacts with the network layer for video upload
 * and provides LiveData streams for UI observation.
 *
 * @property uploaderService Service handling video upload operations
 * @see IxmeRioBaseViewModel Base class providing lifecycle awareness and coroutine context
 */
internal class IxmeRioVideoEditorViewModel(
    lifecycle: Lifecycle,
    private val uploaderService: IxmeRioUploaderService,
) : IxmeRioBaseViewModel(lifecycle) {

    /**
     * Source for metadata, frames, the file-exists check and the FFmpeg input, which is opened
     * through a SAF read parameter rather than a file path; among the shown methods only
     * setVideoUri assigns it.
     */
    internal var _videoUri: Uri? = null

    internal val _thumbnailData = MutableLiveData<List<IxmeRioVideoEditInfo>>()

    /**
     * A four-thread pool shared for thumbnail work, exposed as a coroutine dispatcher.
     */
    internal val thumbnailDispatcher = Executors.newFixedThreadPool(4).asCoroutineDispatcher()

    init {
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                thumbnailDispatcher.close()
            }
        })
    }

    private val _videoInfo = MutableLiveData<IxmeRioVideoInfo>()

    internal val _encodeResult = MutableLiveData<Pair<Int, IxmeRioEditorResultData?>>()

    internal val _encodingProgress = MutableLiveData<Int>()

    internal val _isEncoding = MutableLiveData<Boolean>()

    private val _videoExist = MutableLiveData<Boolean>()

    private var _firstFrameBitmap = MutableLiveData<Bitmap>()

    /**
     * The constructor argument and the apply block both set TRIM, so observers receive TRIM as
     * soon as they subscribe.
     */
    private var _state = MutableLiveData<IxmeRioVideoEditorState>(IxmeRioVideoEditorState.TRIM).apply {
        value = IxmeRioVideoEditorState.TRIM
    }

    /**
     * An empty string means no filter is applied; getCommand skips the blend graph in that case.
     */
    private val _selectedFilterLiveData = MutableLiveData("")


    /**
     * Weight of the filtered layer in the overlay blend; the original layer gets one minus this
     * value.
     */
    private var _selectedIntensity = 0.7f

    val videoUri: Uri? get() = _videoUri

    val thumbnailData: LiveData<List<IxmeRioVideoEditInfo>> get() = _thumbnailData

    val videoInfo: LiveData<IxmeRioVideoInfo> get() = _videoInfo

    val encodeResult: LiveData<Pair<Int, IxmeRioEditorResultData?>> get() = _encodeResult

    val encodingProgress: LiveData<Int> get() = _encodingProgress

    val isEncoding: LiveData<Boolean> get() = _isEncoding

    val videoExist: LiveData<Boolean> get() = _videoExist

    val firstFrameBitmap: LiveData<Bitmap> get() = _firstFrameBitmap

    val state: LiveData<IxmeRioVideoEditorState> get() = _state


    /**
     * Sets the current state of the video editor.
     *
     * @param state The new state to set for the editor
     */
    fun setState(state: IxmeRioVideoEditorState) {
        // LiveData.setValue must be called on the main thread.
        _state.value = state
    }

    /**
     * Updates the video URI and triggers necessary initializations.
     *
     * @param uri The new video URI to process
     */
    fun setVideoUri(context: Context, uri: Uri?) {
        // The URI is stored first because initFilterView's coroutine reads _videoUri instead of
        // taking it as an argument; getVideoInfo runs synchronously on the caller's thread.
        _videoUri = uri
        getVideoInfo(context, uri)
        initFilterView(context)
    }

    /**
     * Marks the video as gone directly, with no file check; checkFileExist can later set the flag
     * again.
     */
    fun setVideoRemoved() {
        _videoExist.value = false
    }

    val selectedFilterLiveData: LiveData<String> get() = _selectedFilterLiveData
    /**
     * Falls back to an empty string, so callers never see null and always get the no-filter value
     * instead.
     */
    val selectedFilter: String get() = _selectedFilterLiveData.value ?: ""

    /**
     * Selects a filter command, toggling between selection and deselection.
     * If the same filter is selected, it will be deselected by passing an empty string.
     *
     * @param command The filter command to select or deselect
     * @return The updated selected filter command
     */
    fun selectFilter(command: String): String {
        // Toggle rule: with "A" selected, selectFilter("A") clears the selection to "" and
        // selectFilter("B") switches it to "B".
        val value = if (_selectedFilterLiveData.value == command) "" else command
        _selectedFilterLiveData.value = value
        return selectedFilter
    }

    val selectedIntensity: Float get() = _selectedIntensity

    fun selectIntensity(
        @FloatRange(
            from = 0.0, to = 1.0,
        ) intensity: Float
    ): Float {
        // The FloatRange annotation is only a lint hint, so the value is stored without clamping
        // and goes straight into the blend expression.
        _selectedIntensity = intensity
        return intensity
    }

    fun resetFilter() {
        // Restores the default weight and clears the filter, so later commands have no blend
        // graph.
        _selectedIntensity = 0.7f
        _selectedFilterLiveData.value = ""
    }

    /**
     * Extract thumbnails from video at specified intervals.
     *
     * @param context Application context
     * @param startPosition Start position
     * @param endPosition End position
     * @param thumbnailsCount Number of thumbnails to extract
     */
    fun getThumbnails(context: Context, startPosition: Long, endPosition: Long, thumbnailsCount: Int) {
        // Cancelling the previous job means only the latest requested range keeps producing
        // thumbnails.
        thumbnailsJob?.cancel()
        thumbnailsJob = viewModelScope.launch(Dispatchers.IO) {
            getThumbnailsTask(
                startPos = startPosition,
                endPos = endPosition,
                numThumbnails = thumbnailsCount,
                viewModel = this@IxmeRioVideoEditorViewModel,
                context = context,
            )
        }
    }


    /**
     * Verifies the existence of the current video file.
     * Updates the _videoExist LiveData with the result.
     *
     * @param context Application context
     */
    fun checkFileExist(context: Context) {
        // Writes the result of isVideoFile for the current URI into _videoExist, replacing any
        // earlier value, including one set by setVideoRemoved.
        viewModelScope.launch {
            _videoExist.value = _videoUri.isVideoFile(context)
        }
    }

    /**
     * Cancels any ongoing encoding operation.
     */
    fun cancelEncoding() {
        // FFmpegKit.cancel() with no session id cancels every running FFmpegKit session, not only
        // this editor's encode.
        if (isEncoding.value == true) {
            FFmpegKit.cancel()
        }
    }

    /**
     * Starts video encoding with specified parameters.
     *
     * @param context Application context
     * @param cropX X coordinate of crop start
     * @param cropY Y coordinate of crop start
     * @param cropWidth Width of the cropped area
     * @param cropHeight Height of the cropped area
     * @param isEnabledCrop Whether cropping is enabled
     * @param start Start time
     * @param end End time
     * @param currentPlaybackRate Playback rate multiplier
     * @param volume Volume level
     * @param outputFile Destination file for encoded video
     *
     * @see runEncoding for detailed encoding process
     */
    fun encoding(
        context: Context,
        cropX: Int,
        cropY: Int,
        cropWidth: Int,
        cropHeight: Int,
        isEnabledCrop: Boolean,
        start: Long,
        end: Long,
        currentPlaybackRate: Double,
        volume: Double,
        outputFile: File,
    ) {
        // Ignores a second request while _isEncoding is true, so two encodes never write to the
        // same output at once.
        if (isEncoding.value == true) return

        // Thumbnail extraction is stopped so it does not compete with the encode for the same
        // input.
        thumbnailsJob?.cancel()
        // Sets FFmpeg's global log level to quiet before the encode runs; this affects every later
        // FFmpegKit session.
        FFmpegKitConfig.setLogLevel(Level.AV_LOG_QUIET)

        viewModelScope.launch {
            // The destination file goes to IxmeRioVideoEditorViewModelEncoding as its outputFile.
            IxmeRioVideoEditorViewModelEncoding(
                model = this@IxmeRioVideoEditorViewModel,
                context = context,
                cropWidth = cropWidth,
                cropHeight = cropHeight,
                cropX = cropX,
                cropY = cropY,
                isEnabledCrop = isEnabledCrop,
                start = start,
                end = end,
                currentPlaybackRate = currentPlaybackRate,
                volume = volume,
                outputFile = outputFile,
            ).run()
        }
    }


    /**
     * Runs saveFirstFrame on the IO dispatcher so the caller's thread is not blocked by frame
     * decoding.
     */
    internal suspend fun getFirstFrame(context: Context, path: String): File? =
        withContext(Dispatchers.IO) {
            saveFirstFrame(path = path, context = context)
        }

    /**
     * FFprobe prints only the codec name of the first video stream, without section wrappers or
     * key names; CodecNameSessionCallback resumes the coroutine. The path is wrapped in single
     * quotes for the command parser.
     */
    internal suspend fun getCodecName(path: String): String =
        suspendCoroutine { continuation ->
            FFprobeKit.executeAsync(
                "-v error -select_streams v:0 -show_entries stream=codec_name -of default=noprint_wrappers=1:nokey=1 '$path'",
                CodecNameSessionCallback(continuation)
            )
        }

    internal suspend fun createShortform(
        inputFile: String,
        thumbnailImageUrl: String,
        outputWidth: Int,
        outputHeight: Int,
        selectedDuration: Long,
    ): IxmeRioShortformData {
        debugIxmeRioLog("upload thumbnail : $thumbnailImageUrl, videoPath : $inputFile")

        // Order matters: the service is initialised and asked for upload availability before
        // anything is sent. A missing endpoint or session secret throws NOT_INITIALIZED_CONFIG
        // before any upload starts.
        uploaderService.init()
        val uploadResponse = uploaderService.checkForUploadAvailability()

        val uploadApiEndpoint: String =
            uploadResponse.uploadApiEndpoint ?: throw IxmeRioCommonError(
                IxmeRioCommonErrorData.NOT_INITIALIZED_CONFIG
            )
        val sessionSecret: String = uploadResponse.sessionSecret ?: throw IxmeRioCommonError(
            IxmeRioCommonErrorData.NOT_INITIALIZED_CONFIG
        )

        val uploadResult = uploaderService.upload(
            uploadEndpoint = uploadApiEndpoint,
            sessionSecret = sessionSecret,
            videoPath = inputFile,
            thumbnailPath = thumbnailImageUrl,
            videoWidth = outputWidth,
            videoHeight = outputHeight,
            videoDuration = selectedDuration
        )
        // A single VIDEO card whose one clip runs from 0 to selectedDuration, because the uploaded
        // file is already trimmed to that length.
        val shortFormData = IxmeRioShortFormData(
            shortsType = "CARD",
            shortsDetail = IxmeRioShortformDetail(),
            cards = mutableListOf(
                IxmeRioShortformCard(
                    cardType = "VIDEO",
                    source = "media",
                    videoId = uploadResult.videoId,
                    specifiedScreenshotUrl = uploadResult.thumbnailImageUrl,
                    clips = arrayListOf(IxmeRioClip(from = 0, to = selectedDuration))
                )
            )
        )
        // Publish state comes from the uploader's global configuration, not from anything set in
        // this view model.
        val status = if (IxmeRioVideoUploader.data.isOpenedContents) {
            IxmeRioShortformStatus.OPENED
        } else {
            IxmeRioShortformStatus.CLOSED
        }
        val request = IxmeRioShortformUploadRequest(
            shorts = shortFormData,
            shortsStatus = status
        )

        val response = uploaderService.createShortForm(
            request
        )
        debugIxmeRioLog("Shortform created : $response")
        return response

    }

    internal fun getCommand(
        context: Context,
        x: Int,
        y: Int,
        newCropWidth: Int,
        newCropHeight: Int,
        isEnableCrop: Boolean,
        outPutStartTime: Long,
        outPutEndTime: Long,
        playerRate: Double,
        volume: Double,
        resolution: String,
        outputFile: File
    ): String {
        // Start and end become timestamp strings for -ss and -to; because they come before -i,
        // FFmpeg seeks in the input instead of decoding from the beginning.
        val start: String = IxmeRioTimeUtil.encodeConvertTime(outPutStartTime)
        val end: String = IxmeRioTimeUtil.encodeConvertTime(outPutEndTime)
        debugIxmeRioLog("ffmpeg encoding : start=$outPutStartTime, end=$outPutEndTime")
        //filter
        val parsedFilters = CGEconfigParser.parseCommands(selectedFilter)
        // Splits each frame and filters the copy, then overlay-blends original A with filtered B.
        // With intensity 0.7 the expression weighs A by about 0.3 and B by 0.7.
        val filterComplex =
            if (parsedFilters.isNotEmpty()) "split[original][copy];[copy]$parsedFilters[fg];[original][fg]blend=all_mode=overlay:all_expr='A*${(1 - _selectedIntensity)}+B*${_selectedIntensity}'" else ""
        debugIxmeRioLog(filterComplex)
        debugIxmeRioLog(parsedFilters)
        //playRate
        val playerRateValue = playerRate.toFloat()
        // Video timestamps are scaled by the inverse rate: rate 2.0 gives setpts=0.5*PTS, halving
        // the duration, while atempo=2.0 speeds the audio to match.
        val playerRateResult = (1 / playerRateValue)
        val quality: IxmeRioVideoEditorVideoQuality =
            IxmeRioVideoEditor.data.outputVideoQuality
        // For FFmpeg's qscale a lower -q:v value means higher video quality; audio stays at 4 for
        // all levels. Each string ends with a space because it is joined directly to "-r".
        val qualityParam: String = when (quality) {
            IxmeRioVideoEditorVideoQuality.NORMAL -> "-q:v 6 -q:a 4 "
            IxmeRioVideoEditorVideoQuality.HIGH -> "-q:v 4 -q:a 4 "
            IxmeRioVideoEditorVideoQuality.MAX -> "-q:v 2 -q:a 4 "
        }
        // 디바이스 성능에 따라 스레드 수 동적 조정
        val optimalThreads = try {
            val runtime = Runtime.getRuntime()
            val processors = runtime.availableProcessors()
            // Uses three quarters of the cores, capped at 4: 8 cores give 6, capped to 4; 2 cores
            // give 1.
            minOf(processors * 3 / 4, 4)

        } catch (e: Exception) {
            4 // 에러 시 안전한 기본값
        }
        
        // Encodes with mpeg4 at 24 fps and overwrites the output with -y. When crop is disabled,
        // the same width and height are cropped from origin 0:0. The video chain is crop, scale to
        // the resolution, setpts, then the optional blend graph; the audio chain applies volume
        // and atempo.
        return "-ss $start -to $end -i '${FFmpegKitConfig.getSafParameterForRead(context, videoUri)}' -c:v mpeg4 -threads $optimalThreads $qualityParam-r 24 -af \"volume=$volume,atempo=$playerRateValue\" -filter_complex " +
                (if (isEnableCrop) "\"crop=$newCropWidth:$newCropHeight:$x:$y,scale=$resolution," else "\"crop=$newCropWidth:$newCropHeight:0:0,scale=$resolution,") +
                (if (filterComplex.isNotEmpty()) "setpts=$playerRateResult*PTS,$filterComplex" else "setpts=$playerRateResult*PTS") +
                "\" -y '${outputFile.absolutePath}'"
    }

    internal suspend fun encodingTask(
        command: String,
        outPutStartTime: Long,
        outPutEndTime: Long,
        playerRate: Double,
        showProgress: Boolean = true
    ): Int {
        // Mutable holders shared with the statistics callback so progress can be compared across
        // successive callbacks of one session.
        val previousEncodingProgress = Ref.DoubleRef()
        val encodingProgress = Ref.DoubleRef()
        // Suspends until EncodingTaskSessionCallback resumes the continuation; the Int it resumes
        // with is returned unchanged.
        return suspendCoroutine { continuation ->
            FFmpegKit.executeAsync(
                command,
                EncodingTaskSessionCallback(continuation),
                EncodingLogCallback,
                EncodingStatisticsCallback(
                    outPutEndTime,
                    outPutStartTime,
                    playerRate,
                    showProgress,
                    this@IxmeRioVideoEditorViewModel,
                    sumProgress = encodingProgress,
                    previousEncodingProgress = previousEncodingProgress,
                )
            )
        }
    }

    private fun initFilterView(context: Context) {
        viewModelScope.launch {
            // Takes the frame at time 0 of the current URI for the filter preview; a later call
            // replaces the published bitmap.
            val firstFrameBitmap = _videoUri.getFrame(context, 0)
            _firstFrameBitmap.value = firstFrameBitmap
        }
    }


    /**
     * Only the thumbnail job is tracked; encoding coroutines are launched without keeping a
     * handle.
     */
    private var thumbnailsJob: Job? = null

    /**
     * A null value, meaning no encode has reported yet, counts as not encoding.
     */
    val isEncodingActive: Boolean get() = isEncoding.value ?: false

    private fun getVideoInfo(context: Context, uri: Uri?) {
        val mediaMetadataRetriever = MediaMetadataRetriever()
        try {
            mediaMetadataRetriever.setDataSource(context, uri)
            // If width, height or rotation metadata is missing, the method returns early and
            // videoInfo keeps its previous value; the finally block still runs.
            val width = mediaMetadataRetriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
            )?.toInt() ?: return
            val height = mediaMetadataRetriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
            )?.toInt() ?: return
            val rotation = mediaMetadataRetriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
            )?.toInt() ?: return


            // Width and height are stored as the file reports them; rotation is passed alongside
            // and not applied to them here.
            _videoInfo.value = IxmeRioVideoInfo(width, height, rotation)
        } catch (e: Exception) {
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mediaMetadataRetriever.close()
            } else {
                mediaMetadataRetriever.release()
            }
        }
    }
}
