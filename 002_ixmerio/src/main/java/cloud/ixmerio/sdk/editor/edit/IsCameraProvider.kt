/*
 * Reads the launching intent's boolean const_is_camera extra, giving false when the intent is
 * absent.
 */
package cloud.ixmerio.sdk.editor.edit

internal class IsCameraProvider(private val activity: IxmeRioVideoEditorActivity) :
    () -> Boolean {
    override fun invoke(): Boolean {
        return activity.intent?.getBooleanExtra("const_is_camera", false) ?: false
    }
}
