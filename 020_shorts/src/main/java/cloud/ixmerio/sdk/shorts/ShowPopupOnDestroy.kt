/*
 * Callback that destroys its preview whenever it is invoked.
 */
package cloud.ixmerio.sdk.shorts

internal class ShowPopupOnDestroy(
    private val preview: IxmeRioShortformPreview
) : () -> Unit {
    override fun invoke() {
        preview.destroy()
    }
}
