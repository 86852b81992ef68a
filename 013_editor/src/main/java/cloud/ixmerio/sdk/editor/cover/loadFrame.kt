/*
 * Grabs the video frame at a fractional position of the clip, given progress from 0 to 1.
 */
package cloud.ixmerio.sdk.editor.cover

import android.graphics.Bitmap
import android.net.Uri
import cloud.ixmerio.sdk.common.extension.getFrame

internal suspend fun IxmeRioCoverPickerActivity.loadFrame(uri: Uri, progress: Float): Bitmap? {
    // Scales the activity's duration by progress, so 10000 at 0.25 gives 2500.
    val duration = (duration * progress).toLong()
    return uri.getFrame(this, duration)
}
