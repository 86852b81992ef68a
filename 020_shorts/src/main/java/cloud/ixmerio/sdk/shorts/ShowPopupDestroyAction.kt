/*
 * Destroys the preview popup, and does nothing more.
 */
package cloud.ixmerio.sdk.shorts

internal class ShowPopupDestroyAction(
    private val preview: IxmeRioShortformPreview
) : () -> Unit {
    override fun invoke() {
        preview.destroy()
    }
}
