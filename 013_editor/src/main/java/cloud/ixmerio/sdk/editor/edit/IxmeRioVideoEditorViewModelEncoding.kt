/*
 * Encodes the chosen video clip with FFmpeg, using the crop, trim, playback-rate and volume
 * settings given here, then publishes the outcome through the view model's state. run() raises the
 * encoding flag and resets progress. It builds a command from the source codec and checks that the
 * output yields a first frame, re-encoding at 720, 480 and 360 when it does not. That frame
 * becomes the cover. When shortform creation is enabled, the video and cover are handed to the
 * model before a bitrate and result pair is emitted. The encoding flag is cleared on every exit.
 */
package cloud.ixmerio.sdk.editor.edit

import android.content.Context
import android.net.Uri
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.getSize
import cloud.ixmerio.sdk.editor.IxmeRioEditorResultData
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditorResolution
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import com.arthenica.ffmpegkit.FFmpegKitConfig
import java.io.File

/**
 * Runs the video encoding pipeline for [IxmeRioVideoEditorViewModel]: encodes the video, retries with
 * lower resolutions when no first frame can be read, optionally creates a shortform and publishes the result.
 */
internal class IxmeRioVideoEditorViewModelEncoding(
    private val model: IxmeRioVideoEditorViewModel,
    private val context: Context,
    private val cropWidth: Int,
    private val cropHeight: Int,
    private val cropX: Int,
    private val cropY: Int,
    private val isEnabledCrop: Boolean,
    private val start: Long,
    private val end: Long,
    private val currentPlaybackRate: Double,
    private val volume: Double,
    private val outputFile: File,
) {

    suspend fun run() {
        try {
            model._isEncoding.value = true
            model._encodingProgress.value = 0
            // runCatching turns any failure in codec probing, command building or encoding into
            // null, so a failed first pass ends with Pair(-1, null).
            val firstBitrate = runCatching {
                val url = FFmpegKitConfig.getSafParameterForRead(context, model._videoUri)
                val codecName = model.getCodecName(url)
                val isMpeg4 = codecName.contains("mpeg4")

                // MPEG-4 sources are held at 720 whatever output resolution is configured.
                val resolution = if (isMpeg4) IxmeRioVideoEditorResolution.RESOLUTION_720 else IxmeRioVideoEditor.data.outputResolution
                // Portrait crops pin the width and landscape or square crops pin the height, with
                // -1 marking the free side. For example, cropWidth 1080 and cropHeight 1920 at 720
                // gives "720:-1".
                val aspectRatio = if (cropWidth < cropHeight) "${resolution.value.toInt()}:-1" else "-1:${resolution.value.toInt()}"
                val encodeCommand = model.getCommand(
                    context, cropX, cropY, cropWidth, cropHeight, isEnabledCrop,
                    start, end, currentPlaybackRate, volume, aspectRatio, outputFile
                )
                debugIxmeRioLog("ffmpeg command >> $encodeCommand")
                model.encodingTask(encodeCommand, start, end, currentPlaybackRate)
            }.getOrNull()

            if (firstBitrate == null) {
                model._encodeResult.value = Pair(-1, null)
                return
            }

            // Holds the first-pass bitrate, which the retry loop replaces only when one of its
            // attempts yields a frame.
            var videoBitrate: Int? = firstBitrate

            // No readable first frame: retry with lower resolutions until one yields a frame
            if (model.getFirstFrame(context, outputFile.absolutePath) == null) {
                val resolutions = listOf(
                    IxmeRioVideoEditorResolution.RESOLUTION_720,
                    IxmeRioVideoEditorResolution.RESOLUTION_480,
                    IxmeRioVideoEditorResolution.RESOLUTION_360,
                )

                // Each attempt rewrites outputFile, and the loop stops at the first resolution
                // whose output gives a frame. If none does, videoBitrate keeps the first-pass
                // value and the missing cover is reported further down.
                for (res in resolutions) {
                    val ar = if (cropWidth < cropHeight) "${res.value}:-1" else "-1:${res.value}"
                    val cmd = model.getCommand(
                        context, cropX, cropY, cropWidth, cropHeight, isEnabledCrop,
                        start, end, currentPlaybackRate, volume, ar, outputFile
                    )
                    val bitrate = runCatching {
                        debugIxmeRioLog("ffmpeg command >> $cmd")
                        model.encodingTask(cmd, start, end, currentPlaybackRate, false)
                    }.getOrNull()

                    if (model.getFirstFrame(context, outputFile.absolutePath) != null) {
                        // The retry's bitrate is null when its encoding threw but the file still
                        // gives a frame, and the check below then reports failure.
                        videoBitrate = bitrate
                        break
                    }
                }
            }

            if (videoBitrate == null) {
                model._encodeResult.value = Pair(-1, null)
                return
            }

            val videoUri = Uri.fromFile(outputFile)
            val imageFile = model.getFirstFrame(context, outputFile.absolutePath)
            val imageUri = imageFile?.let { Uri.fromFile(it) }

            if (imageUri == null) {
                // This path only notifies the handler. _encodeResult is left unchanged, so
                // observers see only _isEncoding drop to false.
                IxmeRioVideoEditor.handler.onError(context, IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_COVER_ENCODING))
                return
            }

            // The same size feeds both the shortform request and the published result.
            val size = videoUri.getSize(context)


            var shortformData:IxmeRioShortformData? = null
            if(IxmeRioVideoEditor.data.isCreatedShortform){
                try {
                    // The duration passed is the raw trimmed range end - start, not scaled by the
                    // playback rate.
                    shortformData = model.createShortform(
                        videoUri.path ?: run {
                            IxmeRioVideoEditor.handler.onError(context,IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_VIDEO_ENCODING))
                            return
                        },
                        imageUri?.path?: run {
                            IxmeRioVideoEditor.handler.onError(context,IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_COVER_ENCODING))
                            return
                        }, size.width, size.height,  (end - start)
                    )
                } catch (e: Exception) {
                    // Exceptions of any other type are reported as FAILED_ENCODING.
                    if (e is IxmeRioCommonError) {
                        IxmeRioVideoEditor.handler.onError(context, e)
                    } else {
                        IxmeRioVideoEditor.handler.onError(context, IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_ENCODING, e))
                    }
                    return
                }
            }
            // The shortform id, origin URL and poster come from the first card's normal form. They
            // stay null when shortform creation is off.
            model._encodeResult.value = Pair(videoBitrate, IxmeRioEditorResultData(
                shortformData?.shortsId,
                videoUri,
                imageUri,
                shortformData?.cards?.firstOrNull()?.toNormal()?.originVideoUrl,
                shortformData?.cards?.firstOrNull()?.toNormal()?.poster,
                size.width,
                size.height,
                end - start
            ))

        } catch (e: Exception) {
            // Any exception escaping the steps above is reported as bitrate -1 with no data, and
            // finally still clears the flag.
            model._encodeResult.value = Pair(-1, null)
        } finally {
            model._isEncoding.value = false
        }
    }
}
