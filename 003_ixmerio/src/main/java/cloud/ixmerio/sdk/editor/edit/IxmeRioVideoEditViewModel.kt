/*
 * Holds the video being edited and runs the editing work for the screen that observes it: reading
 * the video's size and rotation, building a strip of thumbnails, checking that a picked file still
 * exists, and cropping and trimming it with FFmpegKit. A setVideoUri or setShootUri call must come
 * first, because every later step reads videoUri, videoPath or isShoot. Results go back only
 * through LiveData, so the UI observes thumbnailData, videoInfo, encodingProgress, isEncoding,
 * encodeResult and videoExist. The encoding pass also changes the passed button and progress bar
 * directly, and then stores the output path with a JPEG of its first frame.
 */
package cloud.ixmerio.sdk.editor.edit

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.Button

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.saveToJpeg
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.common.utils.IxmeRioBaseViewModel
import cloud.ixmerio.sdk.common.utils.IxmeRioTimeUtil
import cloud.ixmerio.sdk.common.utils.IxmeRioUriUtil
import cloud.ixmerio.sdk.editor.IxmeRioEncodingException
import cloud.ixmerio.sdk.editor.edit.trim.model.IxmeRioVideoEditInfo
import cloud.ixmerio.sdk.editor.edit.trim.model.IxmeRioVideoInfo
import cloud.ixmerio.sdk.editor.upload.IxmeRioEncodingData

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.Level
import com.arthenica.ffmpegkit.ReturnCode

import java.io.File
import java.util.TreeMap

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IxmeRioVideoEditViewModel(
    lifecycle: Lifecycle
): IxmeRioBaseViewModel(lifecycle) {

    private var videoUri: Uri? = null
        private set
    private var videoPath: String? = null
        private set
    /**
     * True when the video came from setShootUri, which makes checkFileExist skip its
     * content-provider lookup.
     */
    private var isShoot = false
        private set

    private suspend fun getFirstFrame(
        context: Context,
        path: String
    ): String? = withContext(Dispatchers.IO) {
        // The retriever is closed by use before the bitmap is saved; a null frame gives a null
        // path.
        val bitmap = MediaMetadataRetriever().use { mediaMetadataRetriever ->
            mediaMetadataRetriever.setDataSource(path)
            extractFrameOriginal(
                metadataRetriever = mediaMetadataRetriever,
                time = 0
            )
        }
        bitmap?.saveToJpeg(context)
    }

    private val _thumbnailData = MutableLiveData<List<IxmeRioVideoEditInfo>>()
    val thumbnailData: LiveData<List<IxmeRioVideoEditInfo>> get() = _thumbnailData

    private val _videoInfo = MutableLiveData<IxmeRioVideoInfo>()
    val videoInfo: LiveData<IxmeRioVideoInfo> get() = _videoInfo

    private val _encodeResult = MutableLiveData<IxmeRioEncodingData>()
    val encodeResult: LiveData<IxmeRioEncodingData> get() = _encodeResult

    private val _encodingProgress = MutableLiveData<Int>()
    val encodingProgress: LiveData<Int> get() = _encodingProgress

    private val _isEncoding = MutableLiveData<Boolean>()
    val isEncoding: LiveData<Boolean> get() = _isEncoding

    private val _videoExist = MutableLiveData<Boolean>()
    val videoExist: LiveData<Boolean> get() = _videoExist

    /**
     * A picked video gets its file path from the content Uri; isShoot is cleared so checkFileExist
     * will check it.
     */
    fun setVideoUri(
        context: Context,
        uri: Uri
    ) {
        videoUri = uri
        videoPath = IxmeRioUriUtil.uri2path(context, uri)
        getVideoInfo(context, uri)
        isShoot = false
    }

    /**
     * A recorded video already has its path, so only the Uri is read for metadata.
     */
    fun setShootUri(
        context: Context,
        uri: Uri,
        path: String
    ){
        videoUri = uri
        videoPath = path
        getVideoInfo(context, uri)
        isShoot = true
    }

    fun setVideoRemoved(){
        _videoExist.value = false
    }

    fun getThumbnails(
        context: Context,
        startPosition: Long,
        endPosition: Long,
        thumbnailsCount: Int
    ){
        getViewModelScope().launch(Dispatchers.IO) {
            // Frames are spread evenly from start to end inclusive, e.g. 0 to 10000 ms with 6
            // thumbnails gives an interval of 2000 and times 0, 2000, 4000, 6000, 8000 and the
            // end.
            val interval = (endPosition - startPosition) / (thumbnailsCount - 1)

            // Filling every slot with a null bitmap first keeps the posted list at thumbnailsCount
            // entries in index order, even while some frames are still missing or have failed.
            val bitmapTreeMap = TreeMap<Int, IxmeRioVideoEditInfo>()
            for (index in 0 until thumbnailsCount) {
                bitmapTreeMap[index] = IxmeRioVideoEditInfo(bitmap = null)
            }

            (0 until thumbnailsCount).map { index ->
                async(Dispatchers.Default) {
                    // Each task uses its own retriever, and any failure leaves that slot empty
                    // instead of failing the whole strip.
                    runCatching {
                        val bitmap = MediaMetadataRetriever().use { mediaMetadataRetriever ->
                            runCatching {
                                mediaMetadataRetriever.setDataSource(context, videoUri)
                                val millis: Long = interval * index + startPosition
                                // With the 10000 ms example, the interval 2000 is over 1000, so
                                // the last frame is taken at 9200 ms; shorter intervals use the
                                // end itself.
                                if (index == (thumbnailsCount - 1)) {
                                    // The last thumbnail is taken at (or just before) the end position
                                    if (interval > 1000L) extractFrame(context, mediaMetadataRetriever, endPosition - 800)
                                    else extractFrame(context, mediaMetadataRetriever, endPosition)
                                } else {
                                    extractFrame(context, mediaMetadataRetriever, millis)
                                }
                            }.getOrNull()
                        }
                        IxmeRioVideoEditInfo(bitmap = bitmap)
                    }.getOrNull()?.also { thumbnail ->
                        synchronized(bitmapTreeMap) {
                            bitmapTreeMap[index] = thumbnail
                            _thumbnailData.postValue(bitmapTreeMap.map { it.value })
                        }
                    }
                }
            }.awaitAll()

            // A final post after all tasks finish gives observers the complete list.
            _thumbnailData.postValue(bitmapTreeMap.map { it.value })

        }
    }

    private fun getVideoInfo(
        uriPath: String?
    ){
        if(uriPath==null) return
        val mediaRetrieverMetaData = MediaMetadataRetriever()
        mediaRetrieverMetaData.setDataSource(File(uriPath).absolutePath)
        val width = mediaRetrieverMetaData.extractMetadata(
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
        )?.toInt() ?: return
        val height = mediaRetrieverMetaData.extractMetadata(
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
        )?.toInt() ?: return
        val rotation = mediaRetrieverMetaData.extractMetadata(
            MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
        )?.toInt() ?: return
        _videoInfo.value = IxmeRioVideoInfo(width, height, rotation)
    }

    private fun getVideoInfo(
        context: Context,
        uri: Uri
    ){
        // Each return leaves the function from inside use, which still closes the retriever; if
        // width, height or rotation is missing, videoInfo keeps its old value. The value is set
        // directly, so this must run on the main thread.
        MediaMetadataRetriever().use { mediaRetrieverMetaData ->
            mediaRetrieverMetaData.setDataSource(context, uri)
            val width = mediaRetrieverMetaData.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
            )?.toInt() ?: return
            val height = mediaRetrieverMetaData.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
            )?.toInt() ?: return
            val rotation = mediaRetrieverMetaData.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
            )?.toInt() ?: return
            _videoInfo.value = IxmeRioVideoInfo(width, height, rotation)
        }
    }

    fun checkFileExist(
        context: Context
    ){
        if(isShoot) {
            return
        }
        // A picked video counts as present only if its content Uri still resolves to a non-empty
        // _data path. A missing Uri, a null cursor, an empty cursor or a missing column all become
        // null through runCatching, and videoExist then becomes false.
        getViewModelScope().launch() {
            val limitedFilePath =  withContext(Dispatchers.IO) {
                runCatching {
                    val uri = videoUri ?: return@runCatching null
                    val contentResolver = context.contentResolver
                        ?: return@runCatching null
                    val cursor = contentResolver.query(uri, null, null, null, null)
                        ?:return@runCatching null
                    cursor.use {
                        cursor.moveToFirst()
                        cursor.getString(cursor.getColumnIndex("_data"))
                    }
                }.getOrNull()
            }

            _videoExist.value =( limitedFilePath!=null && limitedFilePath.isNotEmpty())
        }
    }

    private suspend fun encodingTask(
        command:String,
        start: Long,
        end: Long,
    ):Int{
        // Suspends until FFmpegKit's completion callback resumes it once. Success returns
        // ReturnCode.SUCCESS, while cancel and failure throw IxmeRioEncodingException.
        return suspendCoroutine {
            FFmpegKit.executeAsync(
                command,
                { session ->
                    if (ReturnCode.isSuccess(session.returnCode)) {
                        it.resume(ReturnCode.SUCCESS)
                    } else if (ReturnCode.isCancel(session.returnCode)) {
                        it.resumeWithException(IxmeRioEncodingException(ReturnCode.CANCEL, "Canceled encoding."))
                    } else {
                        it.resumeWithException(IxmeRioEncodingException(-1, "Fail encoding."))
                    }
                },
                { log ->
                    Log.e("IxmeRioEncoding", log.message)
                },
                { statistics ->
                    val progress = (((statistics.time.toDouble() / ((end/1000) - (start/1000)))/1000)*100)
                    Log.e("IxmeRioEncoding", "statistics:${statistics.time.toDouble() / ((end/1000) - (start/1000))/1000}, progress:$progress")
                    // Statistics arrive on an FFmpegKit thread, so the value is set on the main
                    // dispatcher.
                    getViewModelScope().launch(Dispatchers.Main) {
                        _encodingProgress.value = progress.toInt()
                    }
                }
            )
        }
    }

    fun encoding(
        context: Context,
        button: Button,
        progressBar: View,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        start: Long,
        end: Long,
        output: String
    ) {
        // A second call while a pass is running is ignored.
        if(_isEncoding.value == true) return
        FFmpegKitConfig.setLogLevel(Level.AV_LOG_QUIET)
        val startString = IxmeRioTimeUtil.encodeConvertTime(start)
        val endString = IxmeRioTimeUtil.encodeConvertTime(end)

        debugIxmeRioLog("ffmpeg encoding : start=$start, end=$end")

        val input = FFmpegKitConfig.getSafParameterForRead(context, videoUri)
        // The side that is shorter gets a fixed size, rounded up to an even number, and -1 lets
        // FFmpeg derive the other side. For example, a 405x720 crop gives "406:-1".
        val scale = if(width < height){
            val outputWidth = ((width / 720.0) * 720).toInt()
            val outputWidthCalibration = outputWidth % 2
            "${outputWidth+outputWidthCalibration}:-1"
        } else{
            val outputHeight = ((height / 720.0) * 720).toInt()
            val outputHeightCalibration = outputHeight % 2
            "-1:${outputHeight+outputHeightCalibration}"
        }

        // -ss and -to come before -i, so they trim the input. The filter crops first and scales
        // after, and -y overwrites output.
        val command720pDefault = "-ss $startString -to $endString -i '$input' -filter_complex \"crop=$width:$height:$x:$y,scale=$scale\" -y '$output'"
        val commandDefault = "-ss $startString -to $endString -i '$input' -filter_complex \"crop=$width:$height:$x:$y,scale=$scale\" -y '$output'"
        getViewModelScope().launch {
            try {
                _isEncoding.value = true
                progressBar.visibility = View.VISIBLE
                button.isEnabled = false
                _encodingProgress.value = 0
                // Retry with the default command if the first attempt fails
                val result = runCatching {
                    debugIxmeRioLog("ffmpeg command >> $command720pDefault")
                    encodingTask(command720pDefault, start, end)
                }.getOrElse { e ->
                    if (e is IxmeRioEncodingException && e.code == ReturnCode.CANCEL) throw e
                    debugIxmeRioLog("ffmpeg command >> $commandDefault")
                    encodingTask(commandDefault, start, end)
                }

                if(result!=null){
                    val thumbnailPath = getFirstFrame(context, output)
                    _encodeResult.value = IxmeRioEncodingData(
                        result,
                        thumbnailPath,
                        output,
                        (end - start).toInt()
                    )
                }
            } catch (e: Exception) {
                // Encoding failures and cancels are reported as a result that has only the return
                // code; other errors are just logged.
                if(e is IxmeRioEncodingException){
                    _encodeResult.value = IxmeRioEncodingData(e.code)
                } else {
                    errorIxmeRioLog(e)
                }
            } finally {
                // The progress bar hides at once, but isEncoding and the button stay locked for
                // one more second.
                progressBar.visibility = View.GONE
                delay(1000L)
                _isEncoding.value = false
                button.isEnabled = true
            }
        }
    }

    /**
     * FFmpegKit.cancel() with no session id cancels all running sessions. The pending encodingTask
     * then ends with the cancel exception.
     */
    fun cancelEncoding(){
        if(_isEncoding.value==true){
            FFmpegKit.cancel()
        }
    }

    private fun extractFrame(
        context: Context,
        metadataRetriever: MediaMetadataRetriever,
        time: Long
    ):Bitmap?{
        // The frame is scaled by a single factor so that its height becomes 60.toDp(context),
        // keeping the aspect ratio. It is then copied to RGB_565, which takes half the memory of
        // ARGB_8888.
        val source = extractFrameOriginal(metadataRetriever, time)?:return null
        val c = 60.toDp(context) / source.height
        val w = (source.width * c).toInt()
        val h = (source.height * c).toInt()
        val result = Bitmap.createScaledBitmap(source, w, h, false)
        return result.copy(Bitmap.Config.RGB_565, false)
    }

    private fun extractFrameOriginal(
        metadataRetriever: MediaMetadataRetriever,
        time: Long
    ):Bitmap? {
        // The retriever takes microseconds, so milliseconds are multiplied by 1000.
        // OPTION_CLOSEST_SYNC returns the nearest sync frame, which may not be the exact time
        // asked for.
        val source = metadataRetriever.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return null
        return source
    }

    /**
     * Returns false until the first encoding pass sets the value.
     */
    fun isEncoding(): Boolean = isEncoding.value ?: false
}
