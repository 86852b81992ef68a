/*
 * Creates the editor view model tied to the activity's lifecycle, with an uploader whose progress
 * callback only writes a debug log line with the percentage.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.network.IxmeRioUploaderServiceImpl

internal class IxmeRioVideoEditorActivityViewModelInitializer(
    private val activity: IxmeRioVideoEditorActivity
) : () -> IxmeRioVideoEditorViewModel {
    override fun invoke() = IxmeRioVideoEditorViewModel(
        activity.lifecycle,
        IxmeRioUploaderServiceImpl {
            debugIxmeRioLog("Upload editor progress >> $it%")
        },
    )
}
