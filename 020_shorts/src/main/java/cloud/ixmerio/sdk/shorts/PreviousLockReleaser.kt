/*
 * Callback that clears the view's previousLock; applyPreviousData hands it to view.previous.
 */
package cloud.ixmerio.sdk.shorts

internal class PreviousLockReleaser(private val view: IxmeRioShortformDetailTypeView) : () -> Unit {
    override fun invoke() {
        view.previousLock.set(false)
    }
}
