/*
 * Creates the edit view model tied to the given activity's lifecycle, as a no-argument factory.
 */
package cloud.ixmerio.sdk.editor.edit

internal class IxmeRioVideoEditViewModelInitializer(
    private val activity: IxmeRioVideoEditActivity
) : () -> IxmeRioVideoEditViewModel {
    override fun invoke(): IxmeRioVideoEditViewModel {
        return IxmeRioVideoEditViewModel(activity.lifecycle)
    }
}
