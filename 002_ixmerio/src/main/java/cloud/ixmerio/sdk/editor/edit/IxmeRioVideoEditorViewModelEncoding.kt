/*
 * Encodes the chosen part of the editor's video with an FFmpeg command, then checks that a first
 * frame can be read from the output file, re-encoding at lower resolutions when it cannot. Busy
 * state and progress go through the view model's _isEncoding and _encodingProgress flows. The
 * outcome goes to _encodeResult as a result code paired with IxmeRioEditorResultData, or as (-1,
 * null) when encoding fails. When the editor data asks for a shortform, the video and thumbnail
 * are passed to createShortform. Failures after encoding are reported through
 * IxmeRioVideoEditor.handler instead of _encodeResult.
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
 * The finally block sets _isEncoding back to false on every exit, including the early returns
 * below that leave _encodeResult unset.
 */
internal suspend fun IxmeRioVideoEditorViewModel.encodeVideo(
    context: Context,
    cropWidth: Int,
    cropHeight: Int,
    cropX: Int,
    cropY: Int,
    isEnabledCrop: Boolean,
    start: Long,
    end: Long,
    currentPlaybackRate: Double,
    volume: Double,
    outputFile: File
) {
    try {
        _isEncoding.value = true
        // Progress starts at 0 so a value from an earlier run is not shown.
        _encodingProgress.value = 0

        // runCatching turns any exception from codec probing, command building or encodingTask
        // into null, which becomes (-1, null) below.
        val encodingResult = runCatching {
            val codec = getCodecName(FFmpegKitConfig.getSafParameterForRead(context, _videoUri))
            // A source whose codec name contains "mpeg4" is capped at 720; any other source uses
            // the configured output resolution.
            val maxResolution = (
                    if (codec.contains("mpeg4")) IxmeRioVideoEditorResolution.RESOLUTION_720.value.toInt() else IxmeRioVideoEditor.data.outputResolution.value.toInt()
                    ).toString()
            // A portrait crop fixes the width and lets -1 keep the aspect ratio, so 1080x1920 at
            // 720 gives "720:-1". Landscape and square crops fix the height instead.
            val scale = if (cropWidth < cropHeight) {
                "$maxResolution:-1"
            } else {
                "-1:$maxResolution"
            }
            val command = getCommand(
                context,
                cropX,
                cropY,
                cropWidth,
                cropHeight,
                isEnabledCrop,
                start,
                end,
                currentPlaybackRate,
                volume,
                scale,
                outputFile

                )
            debugIxmeRioLog("ffmpeg command >> $command")
            encodingTask(command, start, end, currentPlaybackRate)
        }.getOrNull()

        val finalResult = when {
            encodingResult == null -> null
            // A readable first frame is what marks the output as usable.
            getFirstFrame(context, outputFile.absolutePath) != null -> encodingResult
            else -> {
                val resolutionRetryOrder = listOf(
                    IxmeRioVideoEditorResolution.RESOLUTION_720,
                    IxmeRioVideoEditorResolution.RESOLUTION_480,
                    IxmeRioVideoEditorResolution.RESOLUTION_360
                )

                // Re-encode at lower resolutions until a first frame can be read from the output
                var retriedResult: Int? = encodingResult
                // Each retry writes to the same outputFile, and the loop stops at the first
                // resolution whose output gives a frame. If none does, retriedResult keeps the
                // first encodingResult, so the thumbnail check below reports a cover error.
                for (targetResolution in resolutionRetryOrder) {
                    val scale = if (cropWidth < cropHeight) {
                        "${targetResolution.value}:-1"
                    } else {
                        "-1:${targetResolution.value}"
                    }

                    val command = getCommand(
                        context,
                        cropX,
                        cropY,
                        cropWidth,
                        cropHeight,
                        isEnabledCrop,
                        start,
                        end,
                        currentPlaybackRate,
                        volume,
                        scale,
                        outputFile

                    )

                    val retryResult = runCatching {
                        debugIxmeRioLog("ffmpeg command >> $command")
                        encodingTask(command, start, end, currentPlaybackRate, false)
                    }.getOrNull()

                    if (getFirstFrame(context, outputFile.absolutePath) != null) {
                        retriedResult = retryResult
                        break
                    }
                }
                retriedResult
            }
        }

        if (finalResult == null) {
            _encodeResult.value = Pair(-1, null)
            return
        }

        val videoUri = Uri.fromFile(outputFile)
        // getFirstFrame runs again here to get the thumbnail file for the result.
        val thumbnailUri = getFirstFrame(context, outputFile.absolutePath)?.let { Uri.fromFile(it) }

        // Here _encodeResult stays unset, so the caller learns of the failure only through the
        // handler.
        if (thumbnailUri == null) {
            IxmeRioVideoEditor.handler.onError(
                context,
                IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_COVER_ENCODING)
            )
            return
        }

        // The size is read from the encoded file and feeds both createShortform and the result.
        val size = videoUri.getSize(context)
        var shortformData: IxmeRioShortformData? = null

        if (IxmeRioVideoEditor.data.isCreatedShortform) {
            try {
                shortformData = createShortform(
                    video = videoUri.path ?: run {
                        IxmeRioVideoEditor.handler.onError(
                            context,
                            IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_VIDEO_ENCODING)
                        )
                        return
                    },
                    thumbnail = thumbnailUri.path ?: run {
                        IxmeRioVideoEditor.handler.onError(
                            context,
                            IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_COVER_ENCODING)
                        )
                        return
                    },
                    size.width,
                    size.height,
                    end - start
                )
            } catch (e: Exception) {
                // IxmeRioCommonError is forwarded to the error handler. Any other exception is
                // reported as FAILED_ENCODING.
                if (e is IxmeRioCommonError) IxmeRioVideoEditor.handler.onError(
                    context,
                    e
                ) else IxmeRioVideoEditor.handler.onError(
                    context,
                    IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_ENCODING, e)
                )
                return
            }
        }


        // finalResult is the code from whichever encode produced a readable frame. The shortform
        // fields come from the first card only and are null when no shortform was created.
        _encodeResult.value = Pair(
            first = finalResult,
            second = IxmeRioEditorResultData(
                shortsId = shortformData?.shortsId,
                videoUri = videoUri,
                thumbnailUri = thumbnailUri,
                originVideoUrl = shortformData?.cards?.firstOrNull()?.toNormal()?.originVideoUrl,
                posterUrl = shortformData?.cards?.firstOrNull()?.toNormal()?.poster,
                width = size.width,
                height = size.height,
                duration = end - start
            )
        )
    } catch (e: Exception) {
        // This catches exceptions outside runCatching, such as those from getFirstFrame or
        // getSize, and reports them as a failed encode.
        _encodeResult.value = Pair(-1, null)
    } finally {
        _isEncoding.value = false
    }
}
