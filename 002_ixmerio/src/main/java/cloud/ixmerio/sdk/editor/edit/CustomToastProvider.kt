/*
 * Builds a fresh IxmeRioCustomToast on every call, passing the activity as both constructor
 * arguments; nothing is cached.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.common.view.IxmeRioCustomToast

internal class CustomToastProvider(private val activity: IxmeRioVideoEditorActivity) : () -> IxmeRioCustomToast {
    override operator fun invoke(): IxmeRioCustomToast {
        return IxmeRioCustomToast(activity, activity)
    }
}
