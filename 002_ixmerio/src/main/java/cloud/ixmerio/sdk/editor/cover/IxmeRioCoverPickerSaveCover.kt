/*
 * Builds the final cover bitmap, either cropped to the crop frame or taken whole from
 * resultBitmap, and writes it as a JPEG to the cache directory. The file uri then goes down one of
 * two paths: updating an existing shortform's thumbnail through the view model, or becoming the
 * activity result and an onSuccess payload. The function reads shared activity state, so
 * resultBitmap (and resultRect for cropping) must be set before it is called.
 */
package cloud.ixmerio.sdk.editor.cover

import android.app.Activity
import android.content.Intent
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

/**
 * Saves the cover (cropped when the crop button is used) as a JPEG in the cache directory.
 * With a shorts id the thumbnail of that shortform is updated; otherwise the result is set on
 * the activity and [IxmeRioEditorResultData] is sent to the handler.
 */
internal suspend fun IxmeRioCoverPickerActivity.saveCoverFromEdit() {
    val bitmap = if (IxmeRioCoverPicker.data.visibleActionButton.isUsedCropButton) {
        // crop
        val rBitmap = resultBitmap ?: return
        // If either the bitmap or its rect is missing, the function returns without saving
        // anything and without reporting an error.
        val rRect = resultRect ?: return

        // The edge coordinates are shifted to the rect's origin, so LEFT at 120 with rRect.left at
        // 20 gives a crop x of 100.
        val left = IxmeRioEdge.LEFT.coordinate - rRect.left
        val top = IxmeRioEdge.TOP.coordinate - rRect.top
        val right = IxmeRioEdge.RIGHT.coordinate - rRect.left
        val bottom = IxmeRioEdge.BOTTOM.coordinate - rRect.top
        withContext(Dispatchers.IO) {
            cropBitmap(rBitmap, left, top, right, bottom)
        }
    } else {
        resultBitmap ?: return
    }
    val image = bitmap.saveToJpeg(IxmeRioCommon.getCacheDirectory(this))
    val uri = Uri.fromFile(image)

    val shortsId = IxmeRioCoverPicker.data.shortsId
    if (shortsId != null) {
        // In this branch no activity result is set and onSuccess is not called here.
        viewModel.updateThumbnail(this, uri, shortsId)
    } else {
        // 만든 썸네일 결과를 콜백으로 보냄
        val result = Intent().apply {
            putExtra("const_cover_picker_result", uri)
        }
        // The result is set before the local-video check, so REMOVED_VIDEO still leaves RESULT_OK
        // with the cover uri.
        setResult(Activity.RESULT_OK, result)

        val localUri = viewModel.fileLiveData.value
        if (localUri == null) {
            IxmeRioCoverPicker.handler.onError(
                this,
                IxmeRioCommonError(IxmeRioCommonErrorData.REMOVED_VIDEO)
            )
            return
        }
        val size = localUri.getSize(this)
        val duration = localUri.getDuration(this)
        IxmeRioCoverPicker.handler.onSuccess(
            this,
            IxmeRioEditorResultData(
                shortsId = null,
                localVideoUri = localUri,
                localCoverImageUri = uri,
                remoteOriginVideoUrl = null,
                remoteCoverImageUrl = null,
                width = size.width,
                height = size.height,
                duration = duration,
            )
        )
    }
}
