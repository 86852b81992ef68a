/*
 * Builds a fresh editor view model on every call, bound to the activity's lifecycle and to an
 * uploader whose progress callback only writes debug log lines.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.network.IxmeRioUploaderServiceImpl

internal class IxmeRioVideoEditorViewModelProvider(private val activity: IxmeRioVideoEditorActivity): () -> IxmeRioVideoEditorViewModel  {
    private fun logUploadProgress(progress:Int) {
        debugIxmeRioLog("Upload editor progress >> $progress%")
    }
    override fun invoke(): IxmeRioVideoEditorViewModel {
        val lifeCycle = activity.lifecycle
        return IxmeRioVideoEditorViewModel(lifeCycle, IxmeRioUploaderServiceImpl(::logUploadProgress))

    }
}
