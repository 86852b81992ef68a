package cloud.ixmerio.sdk.shorts

/**
 * Releases the view's previous-load lock.
 */
internal class PreviousLockReleaser(private val view: IxmeRioShortformDetailTypeView) :
    Function0<Unit> {
    /**
     * Setting the lock to false allows the next previous-load to start.
     */
    override fun invoke() { view.previousLock.set(false) }
}
