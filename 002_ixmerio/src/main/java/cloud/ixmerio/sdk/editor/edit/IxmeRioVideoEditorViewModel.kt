/*
 * Holds the state of one video edit session and turns the user's choices into an uploaded
 * shortform. setVideoUri must run first: it stores the URI that later steps read, loads size and
 * rotation, and decodes a first frame for filter previews. getCommand builds one FFmpeg command
 * string from the trim range, crop, speed, volume, selected filter and global quality setting, and
 * encodingTask runs it asynchronously. createShortform then uploads the file and registers a
 * single-card shortform. LiveData fields carry results to the UI, and the thumbnail and encoding
 * jobs are kept so a newer request can cancel older work.
 */
package cloud.ixmerio.sdk.editor.edit

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.annotation.FloatRange
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.isVideoFile
import cloud.ixmerio.sdk.common.utils.IxmeRioBaseViewModel
import cloud.ixmerio.sdk.common.utils.IxmeRioTimeUtil
import cloud.ixmerio.sdk.editor.IxmeRioEditorResultData
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditorVideoQuality
import cloud.ixmerio.sdk.editor.edit.trim.model.IxmeRioVideoEditInfo
import cloud.ixmerio.sdk.editor.edit.trim.model.IxmeRioVideoInfo
import cloud.ixmerio.sdk.filter.parser.CGEconfigParser
import cloud.ixmerio.sdk.network.IxmeRioUploaderService
import cloud.ixmerio.sdk.network.request.IxmeRioClip
import cloud.ixmerio.sdk.network.request.IxmeRioShortFormData
import cloud.ixmerio.sdk.network.request.IxmeRioShortformCard
import cloud.ixmerio.sdk.network.request.IxmeRioShortformDetail
import cloud.ixmerio.sdk.network.request.IxmeRioShortformUploadRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFprobeKit
import com.arthenica.ffmpegkit.Level
import java.io.File
import java.util.concurrent.Executors
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel for managing video editing operations including trimming, cropping, filtering, and encoding.
 * 
 * This ViewModel handles:
 * - Video information extraction and thumbnail generation
 * - Video encoding and processing using FFmpeg
 * - Filter application and intensity control
 * - Shortform creation and upload
 * - Progress tracking for long-running operations
 * 
 * @param lifecycle The lifecycle of the associated UI component
 * @param uploaderService Service for handling video uploads
 */
class IxmeRioVideoEditorViewModel(
    lifecycle: Lifecycle,
    private val uploaderService: IxmeRioUploaderService
) : IxmeRioBaseViewModel(lifecycle) {

    /**
     * Null until setVideoUri runs; checkFileExist passes it to isVideoFile, and getCommand uses it
     * as the FFmpeg input.
     */
    internal var _videoUri: Uri? = null
    val videoUri: Uri? get() = _videoUri

    internal val _thumbnailData = MutableLiveData<List<IxmeRioVideoEditInfo>>()
    val thumbnailData: LiveData<List<IxmeRioVideoEditInfo>> get() = _thumbnailData

    private val _videoInfo = MutableLiveData<IxmeRioVideoInfo>()
    val videoInfo: LiveData<IxmeRioVideoInfo> get() = _videoInfo

    internal val _encodeResult = MutableLiveData<Pair<Int, IxmeRioEditorResultData>>()
    val encodeResult: LiveData<Pair<Int, IxmeRioEditorResultData>> get() = _encodeResult

    internal val _encodingProgress = MutableLiveData<Int>()
    val encodingProgress: LiveData<Int> get() = _encodingProgress

    internal val _isEncoding = MutableLiveData<Boolean>()
    val isEncoding: LiveData<Boolean> get() = _isEncoding

    private val _videoExist = MutableLiveData<Boolean>()
    val videoExist: LiveData<Boolean> get() = _videoExist

    private var _firstFrameBitmap = MutableLiveData<Bitmap>()
    val firstFrameBitmap: LiveData<Bitmap> get() = _firstFrameBitmap

    /**
     * The editor starts in TRIM; setState assigns value directly, so it must be called on the main
     * thread as LiveData.setValue requires.
     */
    private var _state = MutableLiveData(IxmeRioVideoEditorState.TRIM)
    val state: LiveData<IxmeRioVideoEditorState> get() = _state
    fun setState(state: IxmeRioVideoEditorState) {
        _state.value = state
    }

    /**
     * Sets the video URI and initializes video-related data.
     * 
     * @param context Application context
     * @param uri URI of the video file
     */
    fun setVideoUri(context: Context, uri: Uri?){
        // The URI is stored before anything reads it. getVideoInfo then runs synchronously on the
        // caller's thread, while the first-frame decode is launched and finishes later.
        _videoUri = uri
        getVideoInfo(context, uri)
        initFilterView(context)
    }

    /**
     * Marks the video as removed/non-existent.
     */
    fun setVideoRemoved(){
        _videoExist.value = false
    }

    /**
     * An empty string means no filter. getCommand passes selectedFilter to CGEconfigParser and
     * adds the blend chain only when the parsed result is non-empty.
     */
    private val _selectedFilterLiveData = MutableLiveData<String>("")

    val selectedFilterLiveData: LiveData<String> get() = _selectedFilterLiveData
    val selectedFilter: String get() = _selectedFilterLiveData.value ?: ""

    /**
     * Selects or deselects a filter.
     * 
     * @param command The filter command to select
     * @return The currently selected filter command
     */
    fun selectFilter(command: String): String {
        // Toggle behaviour: selectFilter("X") gives "X", and calling selectFilter("X") again
        // clears the selection back to "" and returns "".
        if (_selectedFilterLiveData.value == command){
            _selectedFilterLiveData.value = ""
        }else {
            _selectedFilterLiveData.value = command
        }
        return selectedFilter
    }

    /**
     * Used as the blend weight of the filtered copy. At the default 0.7 the blend expression
     * becomes roughly A*0.3+B*0.7, where A is the original and B is the filtered frame.
     */
    private var _selectedIntensity = 0.7f
    val selectedIntensity: Float get() = _selectedIntensity

    /**
     * Sets the intensity of the selected filter.
     * 
     * @param intensity Filter intensity value between 0.0 and 1.0
     * @return The intensity value that was set
     */
    fun selectIntensity(@FloatRange(from=0.0, to=1.0) intensity: Float): Float{
        // No clamping happens here; @FloatRange is only a lint hint, so an out-of-range value
        // reaches the FFmpeg blend expression unchanged.
        _selectedIntensity = intensity
        return intensity
    }

    /**
     * Resets the filter to default state (no filter, 70% intensity).
     */
    fun resetFilter(){
        // Restores the same defaults as the field initialisers, so a reset session encodes with no
        // filter chain.
        _selectedIntensity = 0.7f
        _selectedFilterLiveData.value = ""
    }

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
    /**
     * The most recent thumbnail load, kept so getThumbnails and encoding can cancel it.
     */
    private var thumbnailsJob: Job? = null

    /**
     * Suspends the caller while loadFirstFrame runs on the IO dispatcher, then returns its File.
     */
    internal suspend fun getFirstFrame(context: Context, path: String): File = withContext(Dispatchers.IO){
            loadFirstFrame(path, context)
    }

    private fun initFilterView(context: Context) {
        viewModelScope.launch {
            // Decoding happens on IO. The LiveData assignment runs back in the launching context
            // after withContext returns.
            val firstFrameBitmap = withContext(Dispatchers.IO){ loadFirstFrameBitmap(context) }
            _firstFrameBitmap.value = firstFrameBitmap
        }
    }

    /**
     * Generates thumbnails for the video with the specified parameters.
     * 
     * @param context Application context
     * @param startPosition Start time in milliseconds
     * @param endPosition End time in milliseconds
     * @param thumbnailsCount Number of thumbnails to generate
     */
    fun getThumbnails(context: Context, startPosition: Long, endPosition: Long, thumbnailsCount: Int) {
        // The previous load is cancelled first, so only the latest range's thumbnails keep
        // loading. loadThumbnails takes the end position before the start position.
        thumbnailsJob?.cancel()
        thumbnailsJob = viewModelScope.launch {
            loadThumbnails(endPosition, startPosition, thumbnailsCount, context)
        }
    }

    /**
     * If any of width, height or rotation is missing, the method returns early and _videoInfo
     * keeps its old value. The finally block still runs on that return.
     */
    private fun getVideoInfo(context: Context, uri: Uri?) {
        val mediaMetadataRetriever = MediaMetadataRetriever()
        try {
            mediaMetadataRetriever.setDataSource(context, uri)
            // A non-numeric value makes toInt throw, and the empty catch swallows it, so
            // _videoInfo is again left untouched.
            val width = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: return
            val height = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: return
            val rotation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt() ?: return
            _videoInfo.value = IxmeRioVideoInfo(width, height, rotation)
        } catch (e: Exception) {
        } finally {
            // close() is only called on API 29 (Q) and above.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                mediaMetadataRetriever.close()
            } else {
                mediaMetadataRetriever.release()
            }
        }
    }

    /**
     * Checks if the video file exists in the given context.
     * Updates the [videoExist] LiveData with the result.
     *
     * @param context The context used to check file existence
     */
    fun checkFileExist(context: Context) {
        // The result is assigned once isVideoFile returns. A null _videoUri is passed on as is.
        viewModelScope.launch {
            _videoExist.value = isVideoFile(_videoUri, context)
        }
    }

    /**
     * The running encode coroutine, kept so cancelEncoding can cancel it.
     */
    private var encodingJob: Job ?= null

    /**
     * Cancels an ongoing encoding process.
     */
    fun cancelEncoding() {
        // This does nothing unless the encoding flag is true. It stops FFmpegKit sessions, then
        // the coroutine, and finally clears the flag so a new encode can start.
        if (isEncoding.value == true) {
            FFmpegKit.cancel()
            encodingJob?.cancel()
            _isEncoding.value = false
        }
    }

    /**
     * Starts video encoding with the specified parameters.
     * 
     * @param context Application context
     * @param cropX X coordinate for cropping
     * @param cropY Y coordinate for cropping
     * @param cropWidth Width for cropping
     * @param cropHeight Height for cropping
     * @param isEnabledCrop Whether cropping is enabled
     * @param start Start time in milliseconds
     * @param end End time in milliseconds
     * @param currentPlaybackRate Playback speed rate
     * @param volume Audio volume level
     * @param outputFile Output file for encoded video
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
        outputFile: File
    ) {
        // A second call while isEncoding is true is ignored rather than queued.
        if(isEncoding.value == true) return

        // Stops thumbnail decoding so it does not run alongside the encode.
        thumbnailsJob?.cancel()

        // The quiet log level is set globally on FFmpegKit before the encode is launched.
        FFmpegKitConfig.setLogLevel(Level.AV_LOG_QUIET)
        encodingJob = viewModelScope.launch {
            encodeVideo(
                context = context,
                cropWidth = cropWidth,
                cropHeight = cropHeight,
                cropX = cropX,
                cropY = cropY,
                isEnabledCrop = isEnabledCrop,
                startMs = start,
                endMs = end,
                currentPlaybackRate = currentPlaybackRate,
                currentVolume = volume,
                outFile = outputFile
            )
        }
    }

    /**
     * Checks if video encoding is currently in progress.
     * 
     * @return `true` if encoding is in progress, `false` otherwise
     */
    fun isEncodingNow(): Boolean{
        // Before any encode, the LiveData has no value, which reads as false.
        return isEncoding.value ?: false
    }

    /**
     * FFprobe prints only the first video stream's codec name, with no wrappers or keys, so the
     * output is a bare name such as h264. The continuation is resumed by getCodecNameCallback.
     */
    internal suspend fun getCodecName(input: String): String = suspendCoroutine { cont ->
        FFprobeKit.executeAsync("-v error -select_streams v:0 -show_entries stream=codec_name -of default=noprint_wrappers=1:nokey=1 \'$input\'",
            getCodecNameCallback(cont))
    }

    internal fun getCommand(
        context: Context,
        cropX: Int,
        cropY: Int,
        cropWidth: Int,
        cropHeight: Int,
        isEnabledCrop: Boolean,
        startMs: Long,
        endMs: Long,
        currentPlaybackRate: Double,
        currentVolume: Double,
        scale: String,
        outFile: File
    ): String {

        // Millisecond bounds are converted into the time strings passed to -ss and -to.
        val startS = IxmeRioTimeUtil.encodeConvertTime(startMs)
        val endS = IxmeRioTimeUtil.encodeConvertTime(endMs)
        var command: String
        debugIxmeRioLog("ffmpeg encoding : start=${startMs}, end=${endMs}")
        val filterCommand = CGEconfigParser
            .parseCommands(selectedFilter)

        // The stream is split, the filter is applied to the copy, and the copy is overlay-blended
        // back onto the original. At intensity 1.0 the filtered copy gets weight 1 and the
        // original gets weight 0.
        val complexCommand = if (filterCommand.isNotEmpty())
            "split[original][copy];[copy]$filterCommand[fg];[original][fg]blend=all_mode=overlay:all_expr='A*${1-_selectedIntensity}+B*$_selectedIntensity'"
        else
            ""

        debugIxmeRioLog(complexCommand)

        debugIxmeRioLog(filterCommand)

        val playbackSpeed = currentPlaybackRate.toFloat()
        // setpts scales timestamps by the inverse of the rate. At rate 2.0 this gives 0.5*PTS,
        // which halves the video duration, and atempo receives 2.0 so the audio keeps pace.
        val setptSpeed = (1.0f / playbackSpeed)

        // For the mpeg4 encoder, a lower -q:v means higher quality: MAX uses 1 and NORMAL uses 5.
        // Audio quality is fixed at 4 in every case.
        val quality = when (IxmeRioVideoEditor.data.outputVideoQuality) {
            IxmeRioVideoEditorVideoQuality.NORMAL -> {
                "-q:v 5 -q:a 4 "
            }

            IxmeRioVideoEditorVideoQuality.HIGH -> {
                "-q:v 3 -q:a 4 "
            }

            IxmeRioVideoEditorVideoQuality.MAX -> {
                "-q:v 1 -q:a 4 "
            }
        }

        val threadCount = try {
            val availableCores = Runtime.getRuntime().availableProcessors()
            // Example: 8 cores gives 6, which is capped at 4; 2 cores gives 1. If the query
            // throws, 4 is used.
            min((availableCores * 3) / 4, 4)
        } catch (e: Exception) { 4 }

        // Build the output parameters using StringBuilder
        val outputParams = buildString {
            // Because -ss and -to come before -i, they apply to the input, so only the chosen span
            // of the source is decoded.
            append("-ss ")
            append(startS)
            append(" -to ")
            append(endS)
            append(" -i '")

            // Wraps _videoUri in a form FFmpegKit can open for reading, so setVideoUri must have
            // run first.
            append(FFmpegKitConfig.getSafParameterForRead(context, _videoUri))

            // Thread count: three quarters of the cores, at most 4
            append("' -c:v mpeg4 -threads ")
            append(threadCount)

            append(" ")
            append(quality)
            // Output is fixed at 24 fps. The volume value is used as a multiplier, followed by the
            // tempo change in the same audio filter.
            append("-r 24 -af \"volume=")
            append(currentVolume)
            append(",atempo=")
            append(playbackSpeed)

            append("\" ")
            append("-filter_complex ")

            // Add filter parameters
            val scaleFilter =
                if (isEnabledCrop) "\"crop=${cropWidth}:${cropHeight}:${cropX}:${cropY},scale=$scale,"
                else "\"crop=${cropWidth}:${cropHeight}:0:0,scale=$scale,"
            append(scaleFilter)

            // Complex filter and other options
            if (complexCommand.isNotEmpty()) {
                append("setpts=")
                append(setptSpeed)
                append("*PTS,")
                append(complexCommand)
            } else {
                append("setpts=")
                append(setptSpeed)
                append("*PTS")
            }

            // -y overwrites any existing file at outFile without prompting.
            append("\" -y '")
            append(outFile.absolutePath)
            append("'")
        }

        command = outputParams
        return command
    }

    internal suspend fun encodingTask(
        command: String,
        startMs: Long,
        endMs: Long,
        currentPlaybackRate: Double,
        isShowingProgressBar: Boolean = true
    ): Int = suspendCoroutine { cont ->
        val total = Ref.DoubleRef()
        // total and time are shared with the statistics callback and outlive individual callbacks,
        // so progress can build up across statistics events. The coroutine resumes only when
        // encodingTaskCallback resumes cont, with its Int result.
        val time = Ref.DoubleRef()
        FFmpegKit.executeAsync(command, encodingTaskCallback(cont),
            encodingTaskLogCallback(),
            encodingTaskStatisticsCallback(endMs, startMs, currentPlaybackRate, isShowingProgressBar, this, total, time)
        )
    }

    /**
     * Creates a shortform video from the provided parameters.
     * 
     * @param videoPath Path to the video file
     * @param thumbnailPath Path to the thumbnail image
     * @param width Video width
     * @param height Video height
     * @param duration Video duration
     * @return IxmeRioShortformData containing the created shortform information
     * @throws IxmeRioCommonError if configuration is not initialized
     */
    internal suspend fun createShortform(videoPath: String, thumbnailPath: String, width:Int, height:Int, duration: Long): IxmeRioShortformData {
        debugIxmeRioLog("upload thumbnail : $thumbnailPath, videoPath : $videoPath")
        // init must come before the availability check. A missing endpoint or session secret
        // throws NOT_INITIALIZED_CONFIG before any upload starts.
        uploaderService.init()
        val metaData  = uploaderService.checkForUploadAvailability()

        val uploadApi = metaData.uploadApiEndpoint?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CONFIG)
        val sessionSecret = metaData.sessionSecret?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CONFIG)
        val uploadResult = uploaderService.upload(
            uploadApi = uploadApi,
            sessionSecret = sessionSecret,
            videoPath = videoPath,
            thumbnailPath = thumbnailPath,
            width = width,
            height = height,
            videoDuration = duration
        )

        // The publish status comes from global editor settings, not from a parameter.
        val status = IxmeRioVideoEditor.data.shortformStatus

        // One VIDEO card is built from the upload result, with a single display clip from 0 to
        // duration.
        val shortform = IxmeRioShortFormData(
            type = "CARD",
            detail = IxmeRioShortformDetail(),
            cards = mutableListOf(
                IxmeRioShortformCard(
                    type = "VIDEO",
                    displayType = "media",
                    videoId = uploadResult.videoId,
                    thumbnail = uploadResult.thumbnailImageUrl,
                    displayTimeSeconds = arrayListOf(IxmeRioClip(0, duration))
                )
            ))
        val uploadRequest = IxmeRioShortformUploadRequest(
            shortform = shortform,
            status = status
        )
        // A failure here leaves the video already uploaded, since upload has finished before this
        // call.
        val createShortformResult = uploaderService.createShortForm(uploadRequest)

        debugIxmeRioLog("Shortform created : $createShortformResult")
        return createShortformResult
    }
}
