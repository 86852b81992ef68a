/*
 * Reports the intent's const_is_camera boolean extra, and gives false when the extra or the intent
 * is absent.
 */
package cloud.ixmerio.sdk.editor.edit

internal class IsCameraProvider(private val activity: IxmeRioVideoEditorActivity) : () -> Boolean {
    override fun invoke(): Boolean {
        return activity.intent?.getBooleanExtra("const_is_camera", false) ?: false
    }
}
