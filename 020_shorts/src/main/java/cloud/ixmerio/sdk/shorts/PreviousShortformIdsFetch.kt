package cloud.ixmerio.sdk.shorts

/**
 * Asks the suspend listener for the previous shortform ids.
 * Returns null when there is no listener or the listener throws.
 */
internal class PreviousShortformIdsFetch(
    private val previousSuspendListener: IxmeRioShortformMoreSuspendListener?,
) {

    /**
     * Any Exception the listener throws is swallowed and turned into null.
     */
    suspend operator fun invoke(): IxmeRioShortformIdsMoreData? = try {
        previousSuspendListener?.onMore()
    } catch (e: Exception) {
        null
    }
}
