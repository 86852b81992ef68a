/*
 * Backs a video trim-and-crop screen: it reads the chosen video's size and rotation, pulls evenly
 * spaced scaled thumbnails, checks that the source still exists and runs FFmpegKit to cut and crop
 * a time range into an output file. A source is registered first through setVideoUri or
 * setShootUri, which store the Uri and path that the thumbnail, existence-check and encoding
 * methods read. Results reach observers only through LiveData. The isEncoding and isCancel flags
 * tie cancelEncoding, encoding and the callbacks of each FFmpeg attempt together.
 */
package cloud.ixmerio.editor.edit

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Button

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import cloud.ixmerio.editor.IxmeRioEncodingException
import cloud.ixmerio.editor.edit.trim.model.IxmeRioVideoEditInfo
import cloud.ixmerio.editor.edit.trim.model.IxmeRioVideoInfo
import cloud.ixmerio.sdk.editor.upload.IxmeRioEncodingData
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.common.extension.saveToJpeg
import cloud.ixmerio.sdk.common.utils.IxmeRioBaseViewModel
import cloud.ixmerio.sdk.common.utils.IxmeRioTimeUtil
import cloud.ixmerio.sdk.common.utils.IxmeRioUriUtil

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback
import com.arthenica.ffmpegkit.Level
import com.arthenica.ffmpegkit.LogCallback
import com.arthenica.ffmpegkit.ReturnCode
import com.arthenica.ffmpegkit.StatisticsCallback

import java.io.File
import java.util.TreeMap

import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Mutating methods that use LiveData.setValue (setVideoUri, setShootUri, setVideoRemoved,
 * encoding) must run on the main thread; background work posts its results or switches back to
 * Main.
 */
internal class IxmeRioVideoEditViewModel(lifecycle: Lifecycle) : IxmeRioBaseViewModel(lifecycle) {
    val thumbnailData: LiveData<List<IxmeRioVideoEditInfo>>
        get() = _thumbnailData
    val videoInfo: LiveData<IxmeRioVideoInfo>
        get() = _videoInfo
    val encodeResult: LiveData<IxmeRioEncodingData>
        get() = _encodeResult
    val encodingProgress: LiveData<Int>
        get() = _encodingProgress
    val isEncoding: LiveData<Boolean>
        get() = _isEncoding

    val videoExist: LiveData<Boolean>
        get() = _videoExist

    /**
     * Set by both setters; it is read by thumbnails, the existence query and the FFmpeg input
     * parameter.
     */
    private var videoUri: Uri? = null
    private var videoPath: String? = null
    /**
     * True for a recorded clip, which makes checkFileExist skip its MediaStore query.
     */
    private var isShoot = false

    private val _thumbnailData = MutableLiveData<List<IxmeRioVideoEditInfo>>()
    private val _videoInfo = MutableLiveData<IxmeRioVideoInfo>()
    private val _encodeResult = MutableLiveData<IxmeRioEncodingData>()
    private val _encodingProgress = MutableLiveData<Int>()
    private val _isEncoding = MutableLiveData<Boolean>()

    private val _videoExist = MutableLiveData<Boolean>()

    /**
     * Raised by cancelEncoding and cleared only in encoding's finally block; while true, every
     * further encodingTask call fails at once with CANCEL.
     */
    private var isCancel = false

    fun setVideoUri(context: Context, uri: Uri) {
        videoUri = uri
        videoPath = IxmeRioUriUtil.uri2path(context, uri)
        // Reads metadata synchronously on the caller's thread before isShoot is updated.
        getVideoInfo(context, uri)
        isShoot = false
    }

    fun setShootUri(context: Context, uri: Uri, path: String) {
        videoUri = uri
        videoPath = path
        getVideoInfo(context, uri)
        isShoot = true
    }


    fun setVideoRemoved() {
        _videoExist.value = false
    }

    fun getThumbnails(
        context: Context,
        startPosition: Long,
        endPosition: Long,
        thumbnailsCount: Int
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            // Spacing in ms between thumbnails, e.g. start 0, end 10000, count 6 gives 2000, so
            // frames at 0, 2000 … 8000 plus a last one near the end.
            val interval = ((endPosition - startPosition) / (thumbnailsCount - 1))
            // Pre-filled with empty entries so each posted list has thumbnailsCount items in index
            // order, even before or without a frame.
            val bitmapTreeMap = TreeMap<Int, IxmeRioVideoEditInfo>()
            repeat(thumbnailsCount) {
                bitmapTreeMap[it] = IxmeRioVideoEditInfo(null)
            }
            // Each index gets its own retriever and runs in parallel on Default; failures leave
            // that slot empty.
            val oneThumbnail = (0 until thumbnailsCount).map { count ->
                async(Dispatchers.Default) {
                    runCatching {
                        IxmeRioVideoEditInfo(MediaMetadataRetriever().use { metadataRetriever ->
                            runCatching {
                                metadataRetriever.setDataSource(context, videoUri)
                                val time = startPosition + (interval * count)
                                // The last slot ignores the interval: with the example above
                                // (interval 2000 > 1000) it reads at 9200, i.e. 800 ms before the
                                // end.
                                if (count == thumbnailsCount - 1) {
                                    if (interval > 1000L) extractFrame(context, metadataRetriever, endPosition - 800)
                                    else extractFrame(context, metadataRetriever, endPosition)
                                } else {
                                    extractFrame(context, metadataRetriever, time)
                                }
                            }.getOrNull()
                        })
                    }.getOrNull()?.also {
                        // Tasks finish in any order, so writes and the snapshot of the shared
                        // TreeMap are serialized; a copy is posted after every frame.
                        synchronized(bitmapTreeMap) {
                            bitmapTreeMap[count] = it
                            _thumbnailData.postValue(ArrayList(bitmapTreeMap.values))
                        }
                    }
                }
            }
            oneThumbnail.awaitAll()
            // Posts the final ordered list once all tasks are done.
            _thumbnailData.postValue(bitmapTreeMap.values.toList())
        }
    }

    private fun extractFrame(context: Context, metadataRetriever: MediaMetadataRetriever, time: Long): Bitmap? {
        // Scales to a height of 60.toDp and keeps the aspect ratio, e.g. a 1920x1080 frame with
        // size 120 gives factor about 0.111 and 213x120.
        val bitmap = extractFrameOriginal(metadataRetriever, time) ?: return null
        val size = 60.toDp(context)
        val factor = size / bitmap.height.toFloat()
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * factor).toInt(),
            (bitmap.height * factor).toInt(),
            false
        ).copy(Bitmap.Config.RGB_565, false)
    }

    private fun extractFrameOriginal(metadataRetriever: MediaMetadataRetriever, time: Long): Bitmap? {
        // getFrameAtTime takes microseconds, hence ms × 1000; CLOSEST_SYNC returns the nearest
        // sync frame, not the exact time.
        return metadataRetriever.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    }

    fun checkFileExist(context: Context) {
        // Recorded clips are not checked, so _videoExist keeps its current value for them.
        if(isShoot){
            return
        }
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val videUri = videoUri
                    if(videUri != null) {
                        // The file counts as present only if the query yields a non-empty DATA
                        // column; a null Uri, no row or any exception gives false.
                        context.contentResolver?.query(videUri, null, null, null, null)?.use {
                            it.moveToFirst()
                            it.getString(it.getColumnIndex(MediaStore.MediaColumns.DATA))
                        }
                    } else {
                        null
                    }
                }.getOrNull()
            }
            _videoExist.value = if(result == null || result.isEmpty()) false else true
        }
    }

    fun cancelEncoding() {
        if (isEncoding.value == true) {
            // Set before cancelling so that, once the running session reports CANCEL, the
            // remaining fallback attempts also fail immediately.
            isCancel = true
            // Called without a session id, so it targets every running FFmpegKit session.
            FFmpegKit.cancel()
        }
    }

    fun encoding(context: Context, button: Button, progressBar: View, x: Int, y: Int, width: Int, height: Int, start: Long, end: Long, output: String) {
        // Ignores a second request while one is running; callers can check isEncoding() first.
        if (isEncoding.value == true) return
        FFmpegKitConfig.setLogLevel(Level.AV_LOG_QUIET)

        _isEncoding.value = true
        progressBar.visibility = View.VISIBLE
        button.isEnabled = false

        val startTime = IxmeRioTimeUtil.encodeConvertTime(start)
        val endTime = IxmeRioTimeUtil.encodeConvertTime(end)
        debugIxmeRioLog("ffmpeg encoding : start=$start, end=$end")
        // Turns the content Uri into a parameter FFmpeg can open for reading.
        val path = FFmpegKitConfig.getSafParameterForRead(context, videoUri)
        // scale the shorter side to an even size, -1 keeps the aspect ratio
        val scale = if (width < height) {
            // An odd value is raised by one to make it even, e.g. 719 becomes 720; 720 stays 720.
            val scaledWidth = (width / 720.0 * 720).toInt()
            "${scaledWidth % 2 + scaledWidth}:-1"
        } else {
            val scaledHeight = (height / 720.0 * 720).toInt()
            "-1:${scaledHeight % 2 + scaledHeight}"
        }
        // The four commands differ only by the scale filter and the ultrafast preset; -ss/-to
        // before -i seek the input.
        val command720p = "-ss $startTime -to $endTime -i '$path' -filter:v crop=$width:$height:$x:$y,scale=$scale -preset ultrafast -y \'$output\'"
        val commandRemoveScale = "-ss $startTime -to $endTime -i '$path' -filter:v crop=$width:$height:$x:$y -preset ultrafast -y \'$output\'"
        val command720pDefault = "-ss $startTime -to $endTime -i '$path' -filter:v crop=$width:$height:$x:$y,scale=$scale -y \'$output\'"
        val commandDefault = "-ss $startTime -to $endTime -i '$path' -filter:v crop=$width:$height:$x:$y -y \'$output\'"
        _encodingProgress.value = 0

        viewModelScope.launch {
            try {
                // fall back to simpler commands while an attempt fails
                runCatching {
                    debugIxmeRioLog("ffmpeg command >> $command720p")
                    encodingTask(command720p, start, end)
                }.getOrNull()?.let {
                    _encodeResult.value = IxmeRioEncodingData(it, getFirstFrame(context, output), output, (end - start).toInt())
                } ?: runCatching {
                    debugIxmeRioLog("ffmpeg command >> $commandRemoveScale")
                    encodingTask(commandRemoveScale, start, end)
                }.getOrNull()?.let {
                    _encodeResult.value = IxmeRioEncodingData(it, getFirstFrame(context, output), output, (end - start).toInt())
                } ?: runCatching {
                    debugIxmeRioLog("ffmpeg command >> $command720pDefault")
                    encodingTask(command720pDefault, start, end)
                }.getOrNull()?.let {
                    _encodeResult.value = IxmeRioEncodingData(it, getFirstFrame(context, output), output, (end - start).toInt())
                } ?: run {
                    debugIxmeRioLog("ffmpeg command >> $commandDefault")
                    val returnCode = encodingTask(commandDefault, start, end)
                    _encodeResult.value = IxmeRioEncodingData(returnCode, getFirstFrame(context, output), output, (end - start).toInt())
                }
            } catch (e: Exception) {
                // After a cancel, each attempt fails, the final one throws CANCEL, and observers
                // get a result holding only that code; other exception types produce no result.
                if (e is IxmeRioEncodingException) {
                    _encodeResult.value = IxmeRioEncodingData(e.code)
                }
            } finally {
                progressBar.visibility = View.GONE
                // Controls stay disabled for one more second after the progress bar hides.
                delay(1000)
                _isEncoding.value = false
                isCancel = false
                button.isEnabled = true
            }
        }
    }

    fun isEncoding(): Boolean {
        // Treats "never set" as not encoding.
        return isEncoding.value ?: false
    }

    private suspend fun encodingTask(command: String, start: Long, end: Long): Int {
        // Bridges the callback-based executeAsync into a suspend call that resumes with SUCCESS or
        // fails with an IxmeRioEncodingException.
        return suspendCoroutine<Int> { continuation ->
            if (isCancel) {
                // Checked before launching so a cancelled chain never starts another session.
                continuation.resumeWith(Result.failure(IxmeRioEncodingException(ReturnCode.CANCEL, "Canceled encoding.")))
            } else {
                val completeCallback = FFmpegSessionCompleteCallback { session ->
                    if (ReturnCode.isSuccess(session.returnCode)) {
                        continuation.resumeWith(Result.success(ReturnCode.SUCCESS))
                    } else if (ReturnCode.isCancel(session.returnCode)) {
                        continuation.resumeWith(Result.failure(IxmeRioEncodingException(ReturnCode.CANCEL, "Canceled encoding.")))
                    } else {
                        continuation.resumeWith(Result.failure(IxmeRioEncodingException(-1, "Fail encoding.")))
                    }
                }
                val logCallback = LogCallback {
                    Log.e("IxmeRioEncoding", it.message)
                }
                val statisticsCallback = StatisticsCallback {
                    if (isCancel) return@StatisticsCallback
                    // Session time in ms divided by the range length in whole seconds, then by
                    // 1000, gives a fraction: start 2000, end 12000, time 5000 gives 0.5, shown as
                    // 50.
                    val progress = (it.time.toDouble() / ((end.div(1000)) - (start.div(1000))) / 1000.0)
                    Log.e("IxmeRioEncoding", "statistics:${progress}, progress:${progress * 100}")
                    // Statistics arrive on an FFmpegKit thread, so the value is set back on Main.
                    viewModelScope.launch(Dispatchers.Main) {
                        _encodingProgress.value = (progress * 100).toInt()
                    }
                }
                FFmpegKit.executeAsync(command, completeCallback, logCallback, statisticsCallback)
            }
        }
    }

    private fun getVideoInfo(uriPath: String?) {
        uriPath?.let {
            val file = File(it)
            val extractMetadata = MediaMetadataRetriever()
            extractMetadata.setDataSource(file.absolutePath)
            val width = extractMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: return
            val height = extractMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: return
            // Any missing key ends the method without updating _videoInfo.
            val rotation = extractMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt() ?: return
            _videoInfo.value = IxmeRioVideoInfo(width, height, rotation)
        }
    }

    private fun getVideoInfo(context: Context, uri: Uri) {
        val extractMetadata = MediaMetadataRetriever()
        try {
            // Missing width, height or rotation returns early; finally still releases the
            // retriever.
            extractMetadata.setDataSource(context, uri)
            val width =
                extractMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: return
            val height =
                extractMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: return
            val rotation =
                extractMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt() ?: return
            // Rotation is passed through raw so observers can swap width and height for rotated
            // videos.
            _videoInfo.value = IxmeRioVideoInfo(width, height, rotation)
        } finally {
            extractMetadata.release()
        }
    }

    private suspend fun getFirstFrame(context: Context, path: String): String? {
        // Reads the encoded output's frame at time 0 and stores it as a JPEG in the cache
        // directory; returns its path, or null when no frame could be read.
        return withContext(Dispatchers.IO) {
            MediaMetadataRetriever().use { metadataRetriever ->
                metadataRetriever.setDataSource(path)
                extractFrameOriginal(metadataRetriever, 0)
            }?.saveToJpeg(context.cacheDir)?.absolutePath
        }
    }
}
