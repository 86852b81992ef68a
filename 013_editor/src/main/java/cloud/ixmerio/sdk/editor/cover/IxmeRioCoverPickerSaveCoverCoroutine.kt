/*
 * Builds the final cover image and delivers it. When the crop button is enabled, it crops
 * activity.resultBitmap to the crop edges, offset by the displayed image rect, on the IO
 * dispatcher; otherwise it uses that bitmap unchanged. The image is written as a JPEG into the
 * cache directory and turned into a file Uri. With a shortsId, delivery is handed to
 * viewModel.updateThumbnail. Without one, the activity result is set here and
 * IxmeRioCoverPicker.handler is told of success or of a removed video. Both resultBitmap and
 * resultRect must already be set on the activity.
 */
package cloud.ixmerio.sdk.editor.cover

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.getDuration
import cloud.ixmerio.sdk.common.extension.getSize
import cloud.ixmerio.sdk.common.extension.saveToJpeg
import cloud.ixmerio.sdk.editor.IxmeRioCoverPicker
import cloud.ixmerio.sdk.editor.IxmeRioEditorResultData
import cloud.ixmerio.sdk.editor.edit.crop.cropview.IxmeRioEdge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class IxmeRioCoverPickerSaveCoverCoroutine(
    private val activity: IxmeRioCoverPickerActivity
) {

    suspend fun execute() {
        val bitmap: Bitmap = if (IxmeRioCoverPicker.data.visibleActionButton.isUsedCropButton) {
            // If either the bitmap or the rect is missing, the method returns quietly: no result
            // is set and no callback fires.
            val resultBitmapImpl = activity.resultBitmap ?: return
            val rect = activity.resultRect ?: return

            // Crop edges relative to the displayed image rect
            val l = IxmeRioEdge.LEFT.coordinate - rect.left; val t = IxmeRioEdge.TOP.coordinate - rect.top
            // For example, with the LEFT edge at 120 and rect.left at 20, l is 100, measured from
            // the image's own left side.
            val r = IxmeRioEdge.RIGHT.coordinate - rect.left; val b = IxmeRioEdge.BOTTOM.coordinate - rect.top

            // Cropping a full bitmap runs on the IO dispatcher, not on the caller's thread.
            withContext(Dispatchers.IO) {
                activity.cropBitmap(resultBitmapImpl, l, t, r, b)
            }
        } else {
            activity.resultBitmap ?: return
        }
        val imagePath =
            bitmap.saveToJpeg(IxmeRioCommon.getCacheDirectory(activity)).let(Uri::fromFile)

        val shortsId = IxmeRioCoverPicker.data.shortsId
        if (shortsId != null) {
            // This path sets no activity result and calls no handler here; both are left to
            // updateThumbnail.
            activity.viewModel.updateThumbnail(activity, imagePath, shortsId)
        } else {
            Intent().apply {
                // IxmeRioCoverPickerSendResultCoroutine uses the same extra key, so callers read
                // either result the same way.
                putExtra("const_cover_picker_result", imagePath)
            }.also { activity.setResult(Activity.RESULT_OK, it) }

            // fileLiveData holds the source video, which supplies the reported size and duration.
            // If it is null, onError fires even though RESULT_OK was already set.
            activity.viewModel.fileLiveData.value?.let { uri ->
                val size = uri.getSize(activity)
                val duration = uri.getDuration(activity)
                IxmeRioCoverPicker.handler.onSuccess(
                    activity, IxmeRioEditorResultData(
                        shortsId = null,
                        localVideoUri = uri,
                        localCoverImageUri = imagePath,
                        remoteOriginVideoUrl = null,
                        remoteCoverImageUrl = null,
                        width = size.width,
                        height = size.height,
                        duration = duration
                    )
                )
            } ?: run {
                IxmeRioCoverPicker.handler.onError(
                    activity, IxmeRioCommonError(IxmeRioCommonErrorData.REMOVED_VIDEO)
                )
            }
        }
    }

}
