/*
 * Turns a progress position into the cover preview. The frame is decoded off the main thread and
 * kept in resultBitmap, which loadVideoThumbnails also sets, and then shown either through
 * setThumbnail or in cover via Glide.
 */
package cloud.ixmerio.sdk.editor.cover

import android.net.Uri
import cloud.ixmerio.sdk.editor.IxmeRioCoverPicker
import cloud.ixmerio.sdk.editor.IxmeRioCoverPickerStateEvent
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun IxmeRioCoverPickerActivity.applyDebouncedBitmap(uri: Uri, progress: Float){
    // Runs on IO so decoding never blocks the UI, and it replaces resultBitmap even when the
    // decode returns null.
    resultBitmap = withContext(Dispatchers.IO) { loadFrame(uri, progress ) }
    // In the camera-roll state the frame goes through setThumbnail; other states render it into
    // cover.
    if (state == IxmeRioCoverPickerStateEvent.CAMERA_ROLL) {
        setThumbnail(resultBitmap)
    } else {
        Glide.with(this)
            .load(resultBitmap)
            .apply(
                if (IxmeRioCoverPicker.customizeData.videoPlayerRadius.toInt() > 0)
                    RequestOptions().transform(
                        RoundedCorners(
                            IxmeRioCoverPicker.customizeData.videoPlayerRadius.toInt()
                        )
                    )
                else RequestOptions().dontTransform()
            )
            .into(cover)
    }
}
