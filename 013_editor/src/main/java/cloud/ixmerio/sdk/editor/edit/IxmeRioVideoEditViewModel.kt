/*
 * Holds one selected video and drives the editing screen around it. setVideoUri stores the URI and
 * path, reads the frame size and rotation, and loads a full-size first frame for the filter
 * preview. getThumbnails pulls evenly spaced frames in parallel and publishes a growing list as
 * each one lands. encoding builds one FFmpeg command from the crop, trim, speed, volume, chosen
 * filter and intensity, runs it without blocking, reports percent progress, and ends with a result
 * code plus the output path and a JPEG thumbnail. _isEncoding blocks a second encoding while one
 * runs, and cancelEncoding does nothing unless it is true.
 */
package cloud.ixmerio.sdk.editor.edit

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log

import androidx.annotation.FloatRange
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.saveToJpeg
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.common.utils.IxmeRioBaseViewModel
import cloud.ixmerio.sdk.common.utils.IxmeRioTimeUtil
import cloud.ixmerio.sdk.common.utils.IxmeRioUriUtil
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.IxmeRioEncodingException
import cloud.ixmerio.sdk.editor.IxmeRioShortformEditor
import cloud.ixmerio.sdk.editor.edit.trim.model.IxmeRioVideoEditInfo
import cloud.ixmerio.sdk.editor.edit.trim.model.IxmeRioVideoInfo
import cloud.ixmerio.sdk.editor.upload.IxmeRioEncodingData
import cloud.ixmerio.sdk.filter.parser.CGEconfigParser

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback
import com.arthenica.ffmpegkit.Level
import com.arthenica.ffmpegkit.LogCallback
import com.arthenica.ffmpegkit.ReturnCode
import com.arthenica.ffmpegkit.StatisticsCallback

import java.io.File
import java.io.FileOutputStream
import java.util.TreeMap

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every coroutine here runs on viewModelScope from the base class, so work still running stops
 * with that scope.
 */
class IxmeRioVideoEditViewModel (lifecycle: Lifecycle) : IxmeRioBaseViewModel(lifecycle) {
    /**
     * setVideoUri sets both values together. Frame reads and the encoder input use the URI; the
     * path is only exposed through getVideoPath.
     */
    private var _videoUri: Uri? = null
    private var _videoPath: String? = null

    private val _thumbnailData = MutableLiveData<List<IxmeRioVideoEditInfo>>()
    private val _videoInfo = MutableLiveData<IxmeRioVideoInfo>()
    /**
     * The first value is the result code. The data is null when encoding threw
     * IxmeRioEncodingException, which covers both cancel and failure.
     */
    private val _encodeResult = MutableLiveData<Pair<Int, IxmeRioEncodingData?>>()
    private val _encodingProgress = MutableLiveData<Int>()
    private val _isEncoding = MutableLiveData<Boolean>()
    private val _videoExist = MutableLiveData<Boolean>()

    /**
     * initFilterView fills this in the background, so reading firstFrameBitmap straight after
     * setVideoUri may still give null or the previous video's frame.
     */
    private var _firstFrameBitmap: Bitmap? = null
    /**
     * An empty string means no filter; selectFilter and resetFilter both fall back to it.
     */
    private val _selectedFilterLiveData = MutableLiveData<String>("")
    /**
     * This is the weight of the filtered layer in the blend; 0.7 is the default, and resetFilter
     * restores it.
     */
    private var _selectedIntensity = 0.7f
    fun getVideoUri() = _videoUri
    fun getVideoPath() = _videoPath
    val thumbnailData: LiveData<List<IxmeRioVideoEditInfo>> get() = _thumbnailData
    val videoInfo: LiveData<IxmeRioVideoInfo> get() = _videoInfo
    val encodeResult: LiveData<Pair<Int, IxmeRioEncodingData?>> get() = _encodeResult
    val encodingProgress: LiveData<Int> get() = _encodingProgress
    val isEncoding: LiveData<Boolean>
        get() = _isEncoding
    val videoExist: LiveData<Boolean> get() = _videoExist
    val firstFrameBitmap: Bitmap? get() = _firstFrameBitmap

    /**
     * Reads the frame at time 0 of the encoded file on the IO dispatcher and saves it as a JPEG in
     * the cache directory. Any exception while reading gives a null frame and so a null path.
     * close exists only from API 29, hence the version check.
     */
    private suspend fun getFirstFrame(
        context: Context,
        videoPath: String
    ): String? = withContext(Dispatchers.IO) {
        val mediaMetadataRetriever = MediaMetadataRetriever()
        val frame = try {
            mediaMetadataRetriever.setDataSource(videoPath)
            extractFrameOriginal(mediaMetadataRetriever, 0)
        } catch (e: Exception) {
            null
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mediaMetadataRetriever.close()
            }
        }
        frame?.saveToJpeg(
            IxmeRioCommon.getCacheDirectory(context)
        )?.absolutePath
    }

    /**
     * Same frame read as getFirstFrame, but from the content URI at full size and kept in memory
     * rather than written to disk.
     */
    private fun initFilterView(context: Context) {
        viewModelScope.launch {
            _firstFrameBitmap = withContext(Dispatchers.IO) {
                with(MediaMetadataRetriever()) {
                    try {
                        setDataSource(context, _videoUri)
                        return@withContext extractFrameOriginal(this, 0)
                    } catch (e: Exception) {
                        return@withContext null
                    } finally {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            close()
                        }
                    }
                }
            }
        }
    }

    /**
     * getVideoInfo runs on the calling thread and sets LiveData.value, so this must be called on
     * the main thread. An exception thrown inside it reaches the caller before initFilterView
     * starts.
     */
    fun setVideoUri(context: Context, uri: Uri?) {
        _videoUri = uri
        _videoPath = IxmeRioUriUtil.uri2path(context, uri)
        getVideoInfo(context, uri)
        initFilterView(context)
    }

    fun setVideoRemoved() {
        _videoExist.value = false
    }

    val selectedFilterLiveData: LiveData<String> get() = _selectedFilterLiveData
    val selectedFilter: String get() {
        return _selectedFilterLiveData.value ?: ""
    }

    /**
     * Toggles the filter. With "A" selected, selecting "A" clears it to "", and selecting "B"
     * switches to "B". Returns the value now in effect.
     */
    fun selectFilter(command: String): String {
        _selectedFilterLiveData.value =
            if (_selectedFilterLiveData.value == command) {
                ""
            } else {
                command
            }
        return selectedFilter
    }

    val selectedIntensity: Float get() {
        return _selectedIntensity
    }

    /**
     * The annotation is only a lint hint; the value is stored without clamping.
     */
    fun selectIntensity(@FloatRange(from = 0.0, to = 1.0) intensity: Float): Float {
        _selectedIntensity = intensity
        return intensity
    }

    fun resetFilter() {
        _selectedIntensity = 0.7f
        _selectedFilterLiveData.value = ""
    }

    /**
     * thumbnailsCount must be at least 2, since the span is divided by thumbnailsCount - 1. With
     * start 0, end 10000 and count 5, the step is 2500: indices 0 to 3 read at 0, 2500, 5000 and
     * 7500, and the last reads at 9200.
     */
    fun getThumbnails(
        context: Context,
        startPosition: Long,
        endPosition: Long,
        thumbnailsCount: Int,
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            // The TreeMap is keyed by index, so values come out in index order whatever order the
            // tasks finish in. Pre-filling it with null-bitmap entries keeps every posted list at
            // full length.
            val thumbnailsData = TreeMap<Int, IxmeRioVideoEditInfo>()
            val thumbnailDuration = (endPosition - startPosition) / (thumbnailsCount - 1)

            (0 until thumbnailsCount).forEach { i ->
                thumbnailsData[i] = IxmeRioVideoEditInfo(null)
            }

            (0 until thumbnailsCount).map { i: Int ->
                async(Dispatchers.Default) {
                    // Each task opens and closes its own retriever, because the tasks run at the
                    // same time on Dispatchers.Default. A failed read gives a null frame, which
                    // still replaces the placeholder.
                    runCatching {
                        val frame = with(MediaMetadataRetriever()) {
                            try {
                                runCatching {
                                    setDataSource(context, _videoUri)
                                    if (i == thumbnailsCount - 1) {
                                        // When thumbnails are more than 1000 ms apart, the last
                                        // one backs off 800 ms from the end; otherwise it reads at
                                        // the exact end.
                                        if (thumbnailDuration > 1000) {
                                            extractFrame(context, this, endPosition - 800)
                                        } else {
                                            extractFrame(context, this, endPosition)
                                        }
                                    } else {
                                        extractFrame(context, this, startPosition + thumbnailDuration * i)
                                    }
                                }.getOrNull()
                            } catch (e: Exception) {
                                null
                            } finally {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    close()
                                }
                            }
                        }
                        IxmeRioVideoEditInfo(frame)
                    }.getOrNull()?.apply {
                        // The lock guards the map against the other tasks. postValue gets a fresh
                        // ArrayList copy, so observers never see the map change underneath them.
                        synchronized(thumbnailsData) {
                            thumbnailsData[i] = this
                            _thumbnailData.postValue(ArrayList(thumbnailsData.values))
                        }
                    }
                }
            }.awaitAll()

            // A final post after all tasks finish, so observers get the complete list even if some
            // earlier posts were merged.
            _thumbnailData.postValue(ArrayList(thumbnailsData.values))
        }
    }

    /**
     * Looks up the DATA column for the URI through the content resolver. A missing URI, a null
     * cursor, an empty path or any thrown exception, such as a missing column, makes videoExist
     * false.
     */
    fun checkFileExist(context: Context) {
        viewModelScope.launch {
            val filePath = withContext(Dispatchers.IO) t@{
                runCatching {
                    val uri = _videoUri ?: return@t null
                    val resolver = context.contentResolver ?: return@t null
                    return@t resolver.query(
                        uri, null, null, null, null
                    ).use { cursor ->
                        cursor?.moveToFirst()
                        val columnIndex =
                            cursor?.getColumnIndex(MediaStore.Images.Media.DATA) ?: 0
                        return@use cursor?.getString(columnIndex)
                    }
                }.getOrNull()
            }

            _videoExist.value =
                filePath?.isNotEmpty() == true
        }
    }

    /**
     * The call is made only while isEncoding is true.
     */
    fun cancelEncoding() {
        if (isEncoding.value == true) {
            FFmpegKit.cancel()
        }
    }

    /**
     * Turns the FFmpeg callback into a suspend call. Success resumes with ReturnCode.SUCCESS,
     * cancel throws IxmeRioEncodingException carrying ReturnCode.CANCEL, and any other outcome
     * throws one carrying -1.
     */
    private suspend fun encodingTask(command: String, start: Long, end: Long): Int {
        return suspendCoroutine { continuation: Continuation<Int> ->
            FFmpegKit.executeAsync(
                command,
                FFmpegSessionCompleteCallback { session ->
                    if (ReturnCode.isSuccess(session.returnCode)) {
                        continuation.resume(ReturnCode.SUCCESS)
                    } else if (ReturnCode.isCancel(session.returnCode)) {
                        continuation.resumeWithException(
                            IxmeRioEncodingException(ReturnCode.CANCEL, "Canceled encoding.")
                        )
                    } else {
                        continuation.resumeWithException(
                            IxmeRioEncodingException(-1, "Fail encoding.")
                        )
                    }
                },
                LogCallback { Log.e("IxmeRioEncoding", it.message) },
                StatisticsCallback {
                    // This maps encoded time to percent of the trimmed span in seconds. For
                    // example, start 2000 and end 12000 make a 10 s span, and time 5000 ms gives
                    // 5000 / 10 / 1000 * 100 = 50.
                    val statistics = (it.time / ((end - start) / 1000.0) / 1000.0) * 100
                    Log.e("IxmeRioEncoding", "statistics:${
                        it.time / ((end - start) / 1000.0) / 1000.0
                    }, progress:$statistics")
                    // The statistics callback does not run on the main thread, so the progress
                    // value is set from a Main coroutine.
                    viewModelScope.launch(Dispatchers.Main) {
                        _encodingProgress.value = statistics.toInt()
                    }
                },
            )
        }
    }

    fun encoding(
        context: Context,
        cropX: Int,
        cropY: Int,
        cropWidth: Int,
        cropHeight: Int,
        start: Long,
        end: Long,
        currentPlaybackRate: Double,
        volume: Double,
        outputFile: File,
    ) {
        // Returns at once while an encode is already running.
        if (isEncoding.value == true) return
        FFmpegKitConfig.setLogLevel(Level.AV_LOG_QUIET)

        val filter: String = selectedFilter
        val startTime = IxmeRioTimeUtil.encodeConvertTime(start)
        val endTime = IxmeRioTimeUtil.encodeConvertTime(end)
        debugIxmeRioLog("ffmpeg encoding : start=$start, end=$end")
        // Turns the content URI into an FFmpeg-readable SAF input, so no file path is needed.
        val inputPath = FFmpegKitConfig.getSafParameterForRead(context, getVideoUri())
        val outputPath = outputFile.absolutePath
        val encodingHeight = if (cropWidth < cropHeight) { "1280" } else { "-1:720" }

        // Converts the selected filter string into an FFmpeg filter chain. The blend below is
        // built only when that chain is not empty.
        val filtersResource: String = CGEconfigParser.parseCommands(filter)

        //with blend
        val blendedFilters: String = if (filtersResource.count() > 0) {
            "split[original][copy];" + "[copy]" + filtersResource  + "[fg];" +"[original][fg]" +"blend=all_mode=" + "overlay" +":all_expr='A*" + (1- _selectedIntensity) +"+B*" + (_selectedIntensity) +'\''
        }
        else {
            ""
        }
        debugIxmeRioLog(blendedFilters)


        debugIxmeRioLog(filtersResource)

        // copy the film overlay resource into the cache directory
        val filmFileName = "filter_file.mp4"
        val filmFile = File(IxmeRioCommon.getCacheDirectory(context),filmFileName)
        filmFile.createNewFile()
        val inputStream = context.resources.openRawResource(R.raw.old_film1080)
        inputStream.use { input ->
            FileOutputStream(filmFile).use { output ->
                input.copyTo(output)
            }
        }



        // The speed factor is applied to video timestamps as 1/rate and to audio through atempo.
        // For rate 2.0, setpts=0.5*PTS halves the video length and atempo=2.0 speeds up the audio
        // to match.
        val diff = (1.0f/currentPlaybackRate.toFloat())
        // -ss and -to come before -i, so they trim the input. The video chain runs crop, then
        // setpts, then the optional blend. The blend splits the stream, filters one copy, and
        // overlays it with weights 1 - intensity and intensity; at 0.7 that is about A*0.3+B*0.7.
        val cmd = "-ss $startTime -to $endTime -i '$inputPath' -q:v 4 -q:a 4 -r 24 -af \"volume=$volume,atempo=${currentPlaybackRate.toFloat()}\" -filter_complex \"crop=$cropWidth:$cropHeight:$cropX:$cropY" + (if(blendedFilters.count() >0) ",setpts="+diff+"*PTS,"+blendedFilters else ",setpts="+diff+"*PTS") + "\" -y '$outputPath'"

        viewModelScope.launch {
            try {
                _isEncoding.value = true
                _encodingProgress.value = 0
                debugIxmeRioLog("ffmpeg command >> $cmd")
                // The progress callbacks set encodingProgress while this suspends. A thumbnail is
                // made only after a successful run, because any failure throws before reaching
                // getFirstFrame.
                val result = encodingTask(cmd, start, end)
                val firstFrame = getFirstFrame(context, outputPath)
                _encodeResult.value = Pair(
                    result,
                    IxmeRioEncodingData(
                        code = result,
                        thumbnailPath = firstFrame,
                        videoPath = outputPath,
                        duration = (end - start).toInt(),
                    ),
                )
            } catch (e: Exception) {
                // Other exceptions are only logged, so no result is posted for them. The finally
                // block still clears isEncoding.
                if (e is IxmeRioEncodingException) {
                    _encodeResult.value = Pair(e.code, null)
                } else {
                    errorIxmeRioLog(e)
                }
            } finally {
                _isEncoding.value = false
            }
        }
    }

    /**
     * Runs at once on the calling thread. If width, height or rotation metadata is missing, it
     * returns without posting videoInfo. release in finally frees the retriever on every path.
     */
    private fun getVideoInfo(context: Context, videoUri: Uri?) {
        with(MediaMetadataRetriever()) {
            try {
                setDataSource(context, videoUri)
                val frameWidth = extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                )?.toInt() ?: return
                val frameHeight = extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                )?.toInt() ?: return
                val rotation = extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
                )?.toInt() ?: return
                _videoInfo.value = IxmeRioVideoInfo(frameWidth, frameHeight, rotation)
            } finally {
                release()
            }
        }
    }

    /**
     * Scales the frame so its height becomes 60 converted through toDp. The same factor is used
     * for the width, which keeps the aspect ratio.
     */
    private fun extractFrame(
        context: Context,
        metadataRetriever: MediaMetadataRetriever,
        time: Long
    ): Bitmap? {
        val frameOriginal = extractFrameOriginal(metadataRetriever, time) ?: return null
        val scaleFactor = context.run {
            val desiredHeight = 60.toDp(this)
            desiredHeight / frameOriginal.height
        }
        val desiredWidth = (frameOriginal.width * scaleFactor).toInt()
        val desiredHeight = (frameOriginal.height * scaleFactor).toInt()

        // The copy is RGB_565, which stores 2 bytes per pixel and has no alpha channel.
        return Bitmap.createScaledBitmap(
            frameOriginal,
            desiredWidth,
            desiredHeight,
            false
        ).copy(Bitmap.Config.RGB_565, false)
    }

    /**
     * Time is given in milliseconds and turned into microseconds for getFrameAtTime.
     * OPTION_CLOSEST_SYNC returns the nearest sync frame, which can sit before or after the
     * requested time.
     */
    private fun extractFrameOriginal(
        metadataRetriever: MediaMetadataRetriever,
        time: Long
    ): Bitmap? {
        return metadataRetriever.getFrameAtTime(
            time * 1_000,
            MediaMetadataRetriever.OPTION_CLOSEST_SYNC
        )
    }

    /**
     * Gives false before any encoding has started, while the LiveData is still unset.
     */
    fun isEncoding(): Boolean {
        return isEncoding.value ?: false
    }
}
