package cloud.ixmerio.sdk

/**
 * Forwards each web log line to the internal logger, tagged as web.
 */
internal object WebLogCallback : (String) -> Unit {
    override fun invoke(data: String) {
        IxmeRioBasePlayer.logInternal("IxmeRioLogType.WEB", data)
    }
}
