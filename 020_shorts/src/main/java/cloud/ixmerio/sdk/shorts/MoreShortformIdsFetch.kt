package cloud.ixmerio.sdk.shorts

/**
 * Asks the suspend listener for the next shortform ids.
 * Returns null when there is no listener or the listener throws.
 */
internal class MoreShortformIdsFetch(
    private val moreSuspendListener: IxmeRioShortformMoreSuspendListener?,
) {

    /**
     * Any Exception the listener throws is swallowed and turned into null.
     */
    suspend operator fun invoke(): IxmeRioShortformIdsMoreData? = try {
        moreSuspendListener?.onMore()
    } catch (e: Exception) {
        null
    }
}
