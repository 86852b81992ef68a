/*
 * Releases the preview, then destroys it; a null preview does nothing.
 */
package cloud.ixmerio.sdk

internal class ShowPopupReleaseAction(private val preview: IxmeRioPlayerPreview?) : () -> Unit {
    override fun invoke() {
        preview?.let { p ->
            p.release()
            p.destroy()
        }
    }
}
