/*
 * Reads one evenly spaced thumbnail frame for a strip slot.
 */
package cloud.ixmerio.sdk.editor.cover

import android.graphics.Bitmap
import android.net.Uri
import cloud.ixmerio.sdk.common.extension.getFrame

/**
 * 동영상 미리보기 썸네일 로드 (실패 시 null)
 */
internal suspend fun IxmeRioCoverPickerActivity.loadThumbnail(uri: Uri, index: Int): Bitmap? {
    // Any exception from the arithmetic or the frame read yields null for that slot.
    return runCatching {
        val timestamp =
            index * duration / thumbnailItemCount
        uri.getFrame(this, timestamp)
    }.getOrNull()
}
