/*
 * Builds the thumbnail strip for a video and unlocks the seek bar once the strip is shown.
 * Non-video input is reported to the handler and closes the activity. Otherwise the duration is
 * stored, and thumbnailItemCount frames are decoded in parallel on thumbnailDispatcher. They are
 * wrapped as edit-info items and submitted to thumbnailAdapter. Outside camera-roll state, the
 * first frame also becomes resultBitmap and the thumbnail.
 */
package cloud.ixmerio.sdk.editor.cover

import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.getDuration
import cloud.ixmerio.sdk.common.extension.getFrame
import cloud.ixmerio.sdk.common.extension.isVideoFile
import cloud.ixmerio.sdk.editor.IxmeRioCoverPicker
import cloud.ixmerio.sdk.editor.IxmeRioCoverPickerStateEvent
import cloud.ixmerio.sdk.editor.edit.trim.model.IxmeRioVideoEditInfo
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

private suspend fun IxmeRioCoverPickerActivity.loadThumbnails(uri: Uri) {

    if (!uri.isVideoFile(this@loadThumbnails)) {
        IxmeRioCoverPicker.handler.onError(
            this@loadThumbnails,
            IxmeRioCommonError(IxmeRioCommonErrorData.UNSUPPORTED_MEDIA)
        )
        this@loadThumbnails.finish()
        return
    }

    duration = uri.getDuration(this@loadThumbnails).toLong()
    val bitmapList: List<Bitmap?> = coroutineScope {
        (0 until thumbnailItemCount)
            .map { index ->
                async(this@loadThumbnails.thumbnailDispatcher) {
                    // Timestamps are evenly spaced using Long division: a duration of 10000 with
                    // 10 items gives 0, 1000, ..., 9000, so the last sample falls before the end.
                    uri.getFrame(
                        this@loadThumbnails,
                        index * duration / thumbnailItemCount
                    )
                }
            }.awaitAll()
    }


    bitmapList.map { IxmeRioVideoEditInfo(bitmap = it) }.toMutableList()
        .let {
            if (it.isEmpty()) {
                IxmeRioCoverPicker.handler.onError(
                    this@loadThumbnails,
                    IxmeRioCommonError(IxmeRioCommonErrorData.WITHOUT_THUMBNAIL)
                )
                finish()
                return@let
            }
            if (state != IxmeRioCoverPickerStateEvent.CAMERA_ROLL) {
                resultBitmap = it.get(0).bitmap
                setThumbnail(resultBitmap)
            }
            // Loading is hidden in the submit callback, after the adapter has taken the list.
            thumbnailAdapter.submitList(it) {
                hideLoading()
            }
        }

}

/**
 * Re-enables seeking and hides the spinner; in this file it is called only from the submitList
 * callback above.
 */
private fun IxmeRioCoverPickerActivity.hideLoading(){
    seekBar.isEnabled = true
    progressBar.visibility = View.GONE
}
