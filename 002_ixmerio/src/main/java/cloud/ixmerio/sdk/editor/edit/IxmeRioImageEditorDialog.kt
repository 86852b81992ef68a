/*
 * Turns the single image at uri into an mp4 with FFmpegKit while showing progress, optionally
 * uploads it as a shortform, and reports the outcome to IxmeRioImageEditor.handler. onCreate
 * launches encoding(), which reads the image size with EXIF rotation applied to choose the scale
 * filter, builds the ffmpeg command and starts a nested coroutine. That coroutine runs
 * encodingTask, extracts the first frame as a cover, calls createShortform when requested and
 * posts to _encodeResult. Three LiveData fields carry state to observers registered in onCreate
 * and removed in onDetachedFromWindow. isEncodingLock keeps a second encoding() call from starting
 * while one is running.
 */
package cloud.ixmerio.sdk.editor.edit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager

import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope

import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioBaseDialog
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.getBitmap
import cloud.ixmerio.sdk.common.extension.getFrame
import cloud.ixmerio.sdk.common.extension.getSize
import cloud.ixmerio.sdk.common.extension.saveToJpeg
import cloud.ixmerio.sdk.common.extension.toAbsolutePath
import cloud.ixmerio.sdk.editor.IxmeRioEditorResultData
import cloud.ixmerio.sdk.editor.IxmeRioEncodingException
import cloud.ixmerio.sdk.editor.IxmeRioImageEditor
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.views.IxmeRioEditorProgressView
import cloud.ixmerio.sdk.network.IxmeRioUploaderServiceImpl
import cloud.ixmerio.sdk.network.request.IxmeRioClip
import cloud.ixmerio.sdk.network.request.IxmeRioShortFormData
import cloud.ixmerio.sdk.network.request.IxmeRioShortformCard
import cloud.ixmerio.sdk.network.request.IxmeRioShortformDetail
import cloud.ixmerio.sdk.network.request.IxmeRioShortformUploadRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.Level
import com.arthenica.ffmpegkit.ReturnCode

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.math.ceil
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class IxmeRioImageEditorDialog(
    context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val uri: Uri
) : IxmeRioBaseDialog(context) {


    /**
     * Taken by getAndSet in encoding(). It is released in the inner finally block, or in
     * onCreate's catch when encoding() throws before the inner launch.
     */
    private val isEncodingLock = AtomicBoolean(false)
    /**
     * Lazy because the view exists only after setContentView in onCreate. It is first read inside
     * the observers.
     */
    private val progress by lazy {
        findViewById<IxmeRioEditorProgressView>(R.id.encodingProgress)
    }
    /**
     * The lambda receives upload progress, which is only logged.
     */
    private val uploaderService = IxmeRioUploaderServiceImpl{
        debugIxmeRioLog("Upload editor progress >> $it%")
    }

    /**
     * Percentage shown by the progress view. It is written on the main thread and can exceed 100
     * through the offset logic in encodingTask.
     */
    private val _encodingProgress = MutableLiveData<Int>()
    private val _isEncoding = MutableLiveData<Boolean>()
    /**
     * The return code paired with the result data. The observer ignores any pair whose data is
     * null.
     */
    private val _encodeResult = MutableLiveData<Pair<Int, IxmeRioEditorResultData?>>()
    /**
     * Content URI of the output file. The success observer calls onSuccess only when this is
     * non-null.
     */
    private var encodeUri: Uri? = null

    init {
        // Back and outside taps cannot dismiss the dialog while encoding. It closes on success
        // or once a failure is reported.
        setCancelable(false)
    }

    // 이미지를 mp4 영상으로 인코딩
    private suspend fun encoding() {
        // getAndSet returns the previous value, so true means a run is already active and this
        // call does nothing.
        if (isEncodingLock.getAndSet(true)) {
            return
        }

        // The file is named by the current millis in the cache directory and created up front, and
        // the FileProvider URI uses the authority packageName + ".provider".
        val outputFile = withContext(Dispatchers.IO) {
            File(IxmeRioCommon.getCacheDirectory(context), "/${System.currentTimeMillis()}.mp4").apply {
                createNewFile()
                encodeUri = FileProvider.getUriForFile(context, context.packageName + ".provider", this)
            }
        }
        FFmpegKitConfig.setLogLevel(Level.AV_LOG_QUIET)
        // Gives ffmpeg a readable parameter for a content URI, which it cannot open as a plain
        // path.
        val originPath = FFmpegKitConfig.getSafParameterForRead(context, uri)
        val saveImagePath = outputFile.absolutePath
        // The bitmap is used only for its dimensions. When no absolute path resolves, or loading
        // throws, uri.getBitmap is used without EXIF rotation.
        val bitmap : Bitmap? = withContext(Dispatchers.IO) {
            try {
                // 회전 각도 가져오기
                val path = uri.toAbsolutePath(context) ?: return@withContext uri.getBitmap(
                    context
                )
                val exifInterface = ExifInterface(path)
                val orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                // For example ROTATE_90 gives 90, so an image stored as 4000x3000 becomes
                // 3000x4000 after rotateBitmap.
                val rotationDegrees = exifOrientationToDegrees(orientation)

                // 비트맵 로드
                val options = BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
                val originalBitmap = BitmapFactory.decodeFile(path, options)

                // 회전
                rotateBitmap(originalBitmap, rotationDegrees)
            } catch (e: Exception) {
                uri.getBitmap(context)
            }
        }
        // A missing bitmap yields 0x0, and since 0<0 is false this selects the "-1:resolution"
        // branch.
        val bitmapWidth = bitmap?.width ?: 0
        val bitmapHeight = bitmap?.height ?: 0
        // Recycled as soon as the size is read, because nothing else uses the pixels.
        bitmap?.recycle()
        // The shorter side is fixed to the resolution and -1 keeps the aspect ratio. With
        // resolution 720, 1080x1920 gives "720:-1" and 1920x1080 gives "-1:720".
        val size = if(bitmapWidth<bitmapHeight){
            "${IxmeRioImageEditor.data.resolution.value.toInt()}:-1"
        }else{
            "-1:${IxmeRioImageEditor.data.resolution.value.toInt()}"
        }

        // Integer math: 8 cores gives 6, capped to 4, and 2 cores gives 1.
        val threadSet =
            try { min(
                Runtime.getRuntime().availableProcessors() * 3 / 4,
                4
            ) } //코어 개수의 3/4만큼을 사용, 최대 4
            catch (e:Exception){4} //오류시 4쓰레드

        // "-framerate 1/seconds" makes the one image a frame lasting the whole duration, and -t
        // cuts output at that length. A videoDuration of 5000 ms gives "1/5.0" and "-t 5.0". -y is
        // needed because the output file already exists.
        val encodingCommand = "-framerate 1/${IxmeRioImageEditor.data.videoDuration / 1000.0} -i '$originPath' -t ${IxmeRioImageEditor.data.videoDuration / 1000.0} -c:v mpeg4 -threads $threadSet -q:v 1 -q:a 4 -filter_complex scale=$size -y '$saveImagePath'"
        // Launched separately, so encoding() returns before the encode finishes. Errors here are
        // handled by this block, not by onCreate's catch.
        lifecycleOwner.lifecycleScope.launch {
            try {
                _isEncoding.value = true
                _encodingProgress.value = 0

                // runCatching turns the exception thrown by encodingTask into null via getOrNull
                // below.
                val encodeResult = runCatching {
                    debugIxmeRioLog("ffmpeg command >> $encodingCommand")
                    encodingTask(encodingCommand,IxmeRioImageEditor.data.videoDuration)
                }
                // A failed or cancelled encode is reported as FAILED_ENCODING here without posting
                // a result, and the dialog closes. The finally block still clears the encoding
                // state.
                val resultSuccess = encodeResult.getOrNull() ?: run {
                    IxmeRioImageEditor.handler.onError(IxmeRioCommonError(
                        IxmeRioCommonErrorData.FAILED_ENCODING))
                    if (isActive) dismiss()
                    return@launch
                }
                val videoUri = outputFile.toUri()
                // Frame extraction is tried twice before reporting FAILED_COVER_ENCODING.
                val thumbUri = getFirstFrame(context, saveImagePath)?.toUri()
                    ?: getFirstFrame(context, saveImagePath)?.toUri() ?: run {
                    // error thumnail
                    IxmeRioImageEditor.handler.onError(IxmeRioCommonError(
                        IxmeRioCommonErrorData.FAILED_COVER_ENCODING))
                    if (isActive) dismiss()
                    return@launch
                }
                // The width and height are read from the encoded video, not from the source
                // bitmap.
                val videoSize = videoUri.getSize(context)
                var result: IxmeRioShortformData? = null
                // Without a shortform, result stays null and all remote fields in the result are
                // null.
                if(IxmeRioImageEditor.data.isCreatedShortform){
                    try {
                        result = createShortform(videoUri.path?:return@launch,thumbUri.path?:return@launch,videoSize.width,videoSize.height,IxmeRioImageEditor.data.videoDuration)
                    } catch (error: Exception){
                        // IxmeRioCommonError reaches the handler as is. Other upload failures are
                        // reported as FAILED_ENCODING. Either way the dialog closes.
                        if(error is IxmeRioCommonError){
                            IxmeRioImageEditor.handler.onError(error)
                        } else {
                            IxmeRioImageEditor.handler.onError(IxmeRioCommonError(
                                IxmeRioCommonErrorData.FAILED_ENCODING))
                        }
                        if (isActive) dismiss()
                        return@launch
                    }
                }
                // Remote URLs come from the first card only. Posting this triggers the observer,
                // which calls onSuccess and dismisses.
                _encodeResult.value = Pair(
                    resultSuccess,
                    IxmeRioEditorResultData(
                        shortsId = result?.shortsId,
                        localVideoUri = videoUri,
                        localCoverImageUri = thumbUri,
                        remoteOriginVideoUrl = result?.cards?.firstOrNull()?.toNormal()?.originVideoUrl,
                        remoteCoverImageUrl = result?.cards?.firstOrNull()?.toNormal()?.poster,
                        width = videoSize.width,
                        height = videoSize.height,
                        duration = IxmeRioImageEditor.data.videoDuration
                    )
                )
            } catch (error: Exception) {
                // The observer returns early on null data, so the handler is called and the dialog
                // closed here directly.
                _encodeResult.value = Pair(-1,null)
                IxmeRioImageEditor.handler.onError(IxmeRioCommonError(
                    IxmeRioCommonErrorData.FAILED_ENCODING))
                if (isActive) dismiss()
            } finally {
                // Runs on every exit, including the early return@launch paths, so the progress
                // view hides and the lock frees.
                _isEncoding.value = false
                isEncodingLock.set(false)
            }
        }


    }

    /**
     * Resumes exactly once from the completion callback: SUCCESS on success, otherwise a
     * IxmeRioEncodingException with CANCEL or -1.
     */
    private suspend fun encodingTask(command: String,playTime:Long): Int = suspendCoroutine { continuation ->
        var sumProgress:Double = 0.0
        // The last progress value seen. It is added to sumProgress when a new value would fall
        // below what is displayed.
        var previousEncodingProgress:Double = 0.0
        // The callbacks in order are completion, log (ignored) and statistics.
        FFmpegKit.executeAsync(command,
            {
                if(ReturnCode.isSuccess(it.returnCode)){
                    continuation.resume(ReturnCode.SUCCESS)
                }else if(ReturnCode.isCancel(it.returnCode)) {
                    continuation.resumeWithException(IxmeRioEncodingException(ReturnCode.CANCEL, "Canceled encoding."))
                }else {
                    continuation.resumeWithException(IxmeRioEncodingException(-1, "Fail encoding."))
                }
            }, { }, {
                // Progress is statistics time as a percentage of the play time, both in
                // milliseconds.
                val percentage =  ( it.time * 100.0 / playTime ).toDouble()
                // For example, a time of 2500 with playTime 5000 gives 50.0.
                Log.d("IxmeRioEncoding","statistics:"+it.time+", progress:"+percentage)
                // Hops to Main because setting LiveData.value requires the main thread.
                lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                    val newProgress = ceil(percentage)
                    // Keeps the display from moving backwards. Shown 100, previous 100 and new 3
                    // gives 3<100, so sumProgress becomes 100 and 103 is shown.
                    if(newProgress+sumProgress<(_encodingProgress.value?:0)){
                        sumProgress += previousEncodingProgress
                    }
                    previousEncodingProgress = newProgress
                    _encodingProgress.value = (newProgress+sumProgress).toInt()
                }
            }
        )
    }

    /**
     * Decodes frame 0 of the encoded file and writes it as a JPEG to the cache directory. The
     * result is null when either step yields null.
     */
    private suspend fun getFirstFrame(context: Context, path: String) = withContext(Dispatchers.IO) {
        path.getFrame(0)?.saveToJpeg(IxmeRioCommon.getCacheDirectory(context))
    }

    /**
     * Calls must run in this order: init, availability check (which supplies the endpoint and
     * secret), media upload, then shortform creation from the returned videoId and thumbnail URL.
     */
    private suspend fun createShortform(videoPath: String, thumbnailPath: String, width :Int, height :Int, duration: Long): IxmeRioShortformData {
        debugIxmeRioLog("upload thumbnail : $thumbnailPath, videoPath : $videoPath")
        uploaderService.init()
        val response = uploaderService.checkForUploadAvailability()
        // A missing endpoint or secret is thrown as NOT_INITIALIZED_CONFIG, which the caller
        // forwards to IxmeRioImageEditor.handler.
        val endpoint = response.uploadApiEndpoint?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CONFIG)
        val secret = response.sessionSecret?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CONFIG)
        val uploadResponse = uploaderService.upload(endpoint,secret,videoPath,thumbnailPath,width,height,duration)
        // The request holds one VIDEO card whose single clip spans 0 to the full duration.
        val jsonObject = IxmeRioShortformUploadRequest(
            IxmeRioShortFormData(
                shortsType = "CARD",
                shortsDetail = IxmeRioShortformDetail(),
                cards = mutableListOf(
                    IxmeRioShortformCard(
                        cardType = "VIDEO",
                        source = "media",
                        videoId = uploadResponse.videoId,
                        specifiedScreenshotUrl = uploadResponse.thumbnailImageUrl,
                        clips = arrayListOf(IxmeRioClip(0L, duration))
                    )
                )
            )
        )

        return uploaderService.createShortForm(jsonObject).apply {
            debugIxmeRioLog("Shortform created : $this")
        }
    }

    // EXIF 방향 값을 회전 각도로 변환
    private fun exifOrientationToDegrees(exifOrientation: Int): Int {
        // Any other value, including flipped orientations, maps to 0, so no rotation is applied.
        return when(exifOrientation){
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

    private fun rotateBitmap(bitmap: Bitmap, degree: Int): Bitmap {
        val matrix = Matrix().apply { postRotate(degree.toFloat()) }
        // Returns a new rotated bitmap. createBitmap offsets the matrix so the result starts at
        // the origin, and filtering is on.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before progress is first used by the observers.
        setContentView(R.layout.dialog_editor_image_edit_ixmerio)
        // A full-screen, transparent window with no dimming of what lies behind.
        window?.run {
            setLayout(MATCH_PARENT, MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        // Exceptions thrown before the inner launch in encoding() are logged and reported here,
        // the encoding lock is released and the dialog closes.
        lifecycleOwner.lifecycleScope.launch {
            try {
                encoding()
            } catch (exception: Exception) {
                errorIxmeRioLog(exception)
                isEncodingLock.set(false)
                IxmeRioImageEditor.handler.onError(IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_ENCODING))
                if (isActive) dismiss()
            }
        }

        // The observers are bound to lifecycleOwner rather than the dialog, so they are removed in
        // onDetachedFromWindow.
        _isEncoding.observe(lifecycleOwner) {
            progress.visibility = if (it) VISIBLE else GONE
        }
        _encodingProgress.observe(lifecycleOwner) {
            progress.setProgress(it)
        }
        // SUCCESS with encodeUri set calls onSuccess and closes. CANCEL is ignored, and other
        // codes report FAILED_ENCODING without closing.
        _encodeResult.observe(lifecycleOwner) {
            val returnCode = it.first
            val newResult = it.second ?: return@observe
            if (returnCode == ReturnCode.SUCCESS) {
                if (encodeUri == null) {
                    IxmeRioImageEditor.handler.onError(IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_ENCODING))
                } else {
                    IxmeRioImageEditor.handler.onSuccess(newResult)
                    dismiss()
                }
            } else if (returnCode != ReturnCode.CANCEL){
                IxmeRioImageEditor.handler.onError(IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_ENCODING))
            }
        }
    }

    /**
     * Because the observers are tied to lifecycleOwner, which can outlive the dialog, removing
     * them here stops callbacks after the dialog is gone.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        _isEncoding.removeObservers(lifecycleOwner)
        _encodingProgress.removeObservers(lifecycleOwner)
        _encodeResult.removeObservers(lifecycleOwner)
    }
}
