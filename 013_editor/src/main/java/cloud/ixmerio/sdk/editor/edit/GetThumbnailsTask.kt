/*
 * Reads numThumbnails frames spread evenly between startPos and endPos, one slot after another,
 * each through loadThumbnail, which publishes the slots read so far to the view model.
 */
package cloud.ixmerio.sdk.editor.edit

import android.content.Context
import cloud.ixmerio.sdk.editor.edit.trim.model.IxmeRioVideoEditInfo
import kotlinx.coroutines.ensureActive
import java.util.TreeMap
import kotlin.coroutines.coroutineContext

internal suspend fun getThumbnailsTask(
    startPos: Long,
    endPos: Long,
    numThumbnails: Int,
    viewModel: IxmeRioVideoEditorViewModel,
    context: Context,
) {
    if (numThumbnails <= 0) return
    val interval = (endPos - startPos) / numThumbnails
    val bitmapTreeMap = TreeMap<Int, IxmeRioVideoEditInfo>()
    for (count in 0 until numThumbnails) {
        coroutineContext.ensureActive()
        loadThumbnail(startPos, interval, count, numThumbnails, viewModel, context, endPos, bitmapTreeMap)
    }
}
