/*
 * Loads one 320p thumbnail of the editor's video for slot count and stores it in the shared
 * TreeMap. It then posts all stored thumbnails to the view model in slot order. An exception while
 * reading returns null and leaves the map unchanged.
 */
package cloud.ixmerio.sdk.editor.edit

import android.content.Context

import cloud.ixmerio.sdk.common.extension.getFrame
import cloud.ixmerio.sdk.editor.edit.trim.model.IxmeRioVideoEditInfo

import java.util.TreeMap

internal suspend fun loadThumbnail(
    startPosition: Long,
    interval: Long,
    count: Int,
    thumbnailsCount: Int,
    model: IxmeRioVideoEditorViewModel,
    context: Context,
    endPosition: Long,
    bitmapTreeMap: TreeMap<Int, IxmeRioVideoEditInfo>
): IxmeRioVideoEditInfo? {
    val uri = model._videoUri
    val targetPosition = startPosition + (interval * count)
    val result = runCatching {
        // The last slot reads near the end instead of at start + interval * count. When slots are
        // more than a second apart it reads 800 ms before endPosition, so end 9000 gives 8200.
        val bitmap = if (count == (thumbnailsCount - 1) && interval > 1_000) {
            uri.getFrame(
                context = context,
                millisecond = endPosition - 800,
                resolution = 320
            )
        } else if (count == (thumbnailsCount - 1)) {
            uri.getFrame(
                context = context,
                millisecond = endPosition,
                resolution = 320
            )
        } else {
            uri.getFrame(
                context = context,
                millisecond = targetPosition,
                resolution = 320
            )
        }
        IxmeRioVideoEditInfo(
            bitmap = bitmap
        )
    }.onSuccess {
        bitmapTreeMap[count] = it
        model._thumbnailData.postValue(bitmapTreeMap.values.map {
            it
        })
    }
    return result.getOrNull()
}
