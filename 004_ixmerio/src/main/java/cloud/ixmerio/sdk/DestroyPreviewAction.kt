/*
 * Callback that destroys the held preview; a null preview is ignored.
 */
package cloud.ixmerio.sdk

internal class DestroyPreviewAction(
    private val preview: IxmeRioPreview?
) : () -> Unit {
    override fun invoke() {
        preview?.destroy()
    }
}
