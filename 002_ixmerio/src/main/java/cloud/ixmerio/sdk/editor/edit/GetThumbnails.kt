/*
 * Fills the view model's thumbnail list with evenly spaced frames from the trimmed range, fetched
 * in parallel on its thumbnail dispatcher. A TreeMap keyed by slot keeps time order: it starts
 * with empty placeholders, each fetched frame replaces its slot and reposts the list, and a final
 * post follows once all fetches finish.
 */
package cloud.ixmerio.sdk.editor.edit

import android.content.Context
import cloud.ixmerio.sdk.common.extension.getFrame
import cloud.ixmerio.sdk.editor.edit.trim.model.IxmeRioVideoEditInfo
import java.util.TreeMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.getThumbnails(viewModel: IxmeRioVideoEditorViewModel, end: Long, start: Long, thumbnailsCount: Int, context: Context) {
    // Needs a count of at least 2. Example: start 0, end 9000 and count 10 give an interval of
    // 1000.
    val interval = (end - start) / (thumbnailsCount -1)

    val frameTreeMap = TreeMap<Int, IxmeRioVideoEditInfo>()
    for (i in 0 until thumbnailsCount) {
        frameTreeMap.put(i, IxmeRioVideoEditInfo(null))
    }

    (0 until thumbnailsCount).map { index ->
        async(context = viewModel.thumbnailDispatcher) {
            // A failed fetch is swallowed, leaving that slot's placeholder.
            runCatching {
                val bitmap = if(index == thumbnailsCount - 1) {
                    // For intervals over one second, the last slot samples 800 ms before the end
                    // rather than exactly at it.
                    if(interval > 1000) {
                        viewModel._videoUri.getFrame(context, end - 800, 320)
                    }else {
                        viewModel._videoUri.getFrame(context, end, 320)
                    }
                }else {
                    viewModel._videoUri.getFrame(context, start + (interval * index), 320)
                }
                val info = IxmeRioVideoEditInfo(bitmap = bitmap)
                info
            }.getOrNull()?.let { info ->
                frameTreeMap[index] = info
                viewModel._thumbnailData.postValue(frameTreeMap.values.toList())
                info
            }
        }
    }.awaitAll()
    viewModel._thumbnailData.postValue(frameTreeMap.values.toList())
}
