/*
 * Destroys the preview, then reports detachment; a null preview does nothing.
 */
package cloud.ixmerio.sdk

internal class ShowPopupDetachAction(private val preview: IxmeRioPlayerPreview?) : () -> Unit {
    override fun invoke() {
        preview?.destroy()
        preview?.onPreviewDetachedFromWindow()
    }
}
