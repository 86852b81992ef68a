/*
 * Opens the video editor screen (IxmeRioVideoEditorActivity) for a local video or a camera
 * recording. Like the other editor stages, its settings, customisation and handler sit in static
 * companion fields that the screen reads. Before the screen opens, the backend's edit filters are
 * fetched once; getFilters() hands them to the filter panel (empty when none could be fetched).
 */
package cloud.ixmerio.sdk.editor

import androidx.activity.ComponentActivity
import androidx.annotation.Keep
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.editor.edit.IxmeRioVideoEditorActivity
import cloud.ixmerio.sdk.network.IxmeRioShortformServiceImpl
import cloud.ixmerio.sdk.network.response.IxmeRioShortformFilter
import kotlinx.coroutines.launch

@Keep
class IxmeRioVideoEditor(
    private val activity: ComponentActivity
) {
    companion object {
        @JvmField
        var data: IxmeRioVideoEditorData = IxmeRioVideoEditorData()

        @JvmField
        var customizeData: IxmeRioVideoEditorCustomizeData = IxmeRioVideoEditorCustomizeData()

        @JvmField
        var handler: IxmeRioVideoEditorHandler = IxmeRioVideoEditorHandler()

        private var filters: List<IxmeRioShortformFilter> = emptyList()

        internal fun getFilters(): List<IxmeRioShortformFilter> = filters
    }

    fun setData(data: IxmeRioVideoEditorData): IxmeRioVideoEditor {
        IxmeRioVideoEditor.data = data
        return this
    }

    fun setCustomizeData(data: IxmeRioVideoEditorCustomizeData): IxmeRioVideoEditor {
        customizeData = data
        return this
    }

    fun setHandler(handler: IxmeRioVideoEditorHandler): IxmeRioVideoEditor {
        IxmeRioVideoEditor.handler = handler
        return this
    }

    /**
     * Opens the editor on the given video; a null uri opens nothing.
     */
    fun start(data: IxmeRioEditorBaseData) {
        if (data.uri == null) return
        activity.lifecycleScope.launch {
            if (filters.isEmpty()) {
                filters = runCatching {
                    IxmeRioShortformServiceImpl().filters(IxmeRioCommon.getAccessKey()).results
                }.onFailure { errorIxmeRioLog(it.message) }.getOrNull() ?: emptyList()
            }
            val intent = when (data) {
                is IxmeRioEditorCameraData -> IxmeRioVideoEditorActivity.intent(activity, data)
                else -> IxmeRioVideoEditorActivity.intent(activity, IxmeRioEditorLocalData(data.uri))
            }
            activity.startActivity(intent)
        }
    }
}
