package cloud.ixmerio.sdk.shorts

/**
 * Asks the future listener for the next shortform ids and blocks until the future completes.
 * Returns null when there is no listener, no future, or the call throws.
 */
internal class MoreFutureShortformIdsFetch(
    private val moreFutureListener: IxmeRioShortformMoreFutureListener?,
) : Function0<IxmeRioShortformIdsMoreData?> {

    override operator fun invoke(): IxmeRioShortformIdsMoreData? = try {
        // get() blocks the calling thread with no timeout. A failed or interrupted future throws,
        // and that becomes null.
        moreFutureListener?.onMore()?.get()
    } catch (e: Exception) {
        null
    }
}
