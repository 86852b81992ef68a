package cloud.ixmerio.sdk.shorts

/**
 * Releases the view's more-load lock.
 */
internal class MoreLockReleaser(private val view: IxmeRioShortformDetailTypeView) :
    Function0<Unit> {
    /**
     * Setting the lock to false allows the next more-load to start.
     */
    override fun invoke() { view.moreLock.set(false) }
}
