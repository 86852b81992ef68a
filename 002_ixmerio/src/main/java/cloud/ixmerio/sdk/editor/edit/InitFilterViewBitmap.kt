package cloud.ixmerio.sdk.editor.edit

import android.content.Context
import android.graphics.Bitmap
import cloud.ixmerio.sdk.common.extension.getFrame

/**
 * Returns the video's frame at time zero as a bitmap, or null when none is obtained.
 */
internal suspend fun IxmeRioVideoEditorViewModel.initFilterViewBitmap(context: Context): Bitmap? {
    return this._videoUri.getFrame(context, 0)
}
