/*
 * Loads a frame on the IO dispatcher, then stores it on the activity and shows it as the
 * thumbnail.
 */
package cloud.ixmerio.sdk.editor.cover

import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ResetBitmapTask(
    private val activity: IxmeRioCoverPickerActivity,
    private val activityUri: Uri,
    private val runnableProgress: Float,
) {

    suspend fun run() {
        val resource = withContext(Dispatchers.IO) {
            ResetBitmapFrameLoader(activityUri, activity, runnableProgress).load()
        }
        // A null frame is stored and passed on unchanged.
        activity.resultBitmap = resource
        activity.setThumbnail(activity.resultBitmap)
    }
}
