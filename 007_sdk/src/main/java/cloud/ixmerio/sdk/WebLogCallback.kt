package cloud.ixmerio.sdk

/**
 * Internal, not exposed as public API.
 *
 * Forwards each web log line to the internal logger, tagged as web.
 */
internal object WebLogCallback : (String) -> Unit {
    override fun invoke(message: String) {
        // Every message is logged under the same fixed type string.
        IxmeRioBasePlayer.logInternal("IxmeRioLogType.WEB", message)
    }
}
