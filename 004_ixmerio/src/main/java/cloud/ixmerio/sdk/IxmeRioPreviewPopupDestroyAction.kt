/*
 * When invoked, destroys the given preview; a null preview is skipped.
 */
package cloud.ixmerio.sdk

private class IxmeRioPreviewPopupDestroyAction(private val preview: IxmeRioPreview?) : (() -> Unit) {
    override fun invoke() {
        preview?.destroy()
    }
}
