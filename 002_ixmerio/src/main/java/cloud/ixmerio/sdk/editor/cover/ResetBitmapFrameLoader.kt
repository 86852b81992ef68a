/*
 * Grabs one video frame as a bitmap at a fractional position along the activity's duration.
 */
package cloud.ixmerio.sdk.editor.cover

import android.graphics.Bitmap
import android.net.Uri

import cloud.ixmerio.sdk.common.extension.getFrame

internal class ResetBitmapFrameLoader(
    private val uri: Uri,
    private val activity: IxmeRioCoverPickerActivity,
    private val progress: Float,
) {

    fun load(): Bitmap? {
        // Example: duration 10000 with progress 0.25 gives timestamp 2500.
        return uri.getFrame(
            activity,
            (activity.duration * progress).toLong(),
        )
    }
}
