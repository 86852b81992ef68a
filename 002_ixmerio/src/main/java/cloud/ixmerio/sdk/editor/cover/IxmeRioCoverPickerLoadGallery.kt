package cloud.ixmerio.sdk.editor.cover

import android.net.Uri
import android.view.View

import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.editor.IxmeRioCoverPicker
import cloud.ixmerio.sdk.editor.IxmeRioCoverPickerStateEvent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Releases the gallery lock and, for a picked image, shows it as the cover and switches to
 * the CAMERA_ROLL state.
 */
internal suspend fun IxmeRioCoverPickerActivity.loadGalleryCover(uri: Uri?) {
    // Released first so every exit, including a cancelled pick or a decode failure, lets the
    // gallery open again.
    galleryLock.set(false)
    if (uri == null) return

    val bitmap = withContext(Dispatchers.IO) {
        decodeCoverBitmap(uri)
    }
    if (bitmap == null) {
        // Keep the input state as is for errors
        IxmeRioCoverPicker.handler.onError(
            this,
            IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_COVER_ENCODING)
        )
        return
    }

    // Set only after a successful decode, so a failure keeps the previous cover.
    resultBitmap = bitmap
    setThumbnail(resultBitmap)
    state = IxmeRioCoverPickerStateEvent.CAMERA_ROLL
    seekBar.isCameraRollMode = true
    progressBar.visibility = View.GONE
    cover.invalidate()
}
