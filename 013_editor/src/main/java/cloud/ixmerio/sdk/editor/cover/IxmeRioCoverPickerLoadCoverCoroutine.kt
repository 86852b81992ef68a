/*
 * Loads an image picked from the gallery as the cover. It decodes the image on the IO dispatcher
 * and stores it in activity.resultBitmap, where the save coroutine later reads it. It then
 * switches the UI to camera-roll mode. A failed decode is reported as FAILED_COVER_ENCODING.
 */
package cloud.ixmerio.sdk.editor.cover

import android.net.Uri
import android.view.View

import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.editor.IxmeRioCoverPicker
import cloud.ixmerio.sdk.editor.IxmeRioCoverPickerStateEvent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class IxmeRioCoverPickerLoadCoverCoroutine(
    private val activity: IxmeRioCoverPickerActivity,
    private val uri: Uri?,
) {

    suspend fun execute() {
        // The gallery lock is released before the null check, so a pick that returns no Uri still
        // frees it.
        activity.galleryLock.set(false)
        if (uri == null) return
        val v = withContext(Dispatchers.IO) {
            IxmeRioCoverPickerDecodeBitmapCoroutine(uri, activity).execute()
        }

        v?.let {
            activity.resultBitmap = it
            activity.setThumbnail(activity.resultBitmap)
            activity.state = IxmeRioCoverPickerStateEvent.CAMERA_ROLL
            activity.seekBar.isCameraRollMode = true
            // The progress bar is hidden only on success; the error path leaves it as it was.
            activity.progressBar.visibility = View.GONE
            activity.cover.invalidate()
        } ?: run {
            IxmeRioCoverPicker.handler.onError(
                activity, IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_COVER_ENCODING)
            )
        }
    }

}
