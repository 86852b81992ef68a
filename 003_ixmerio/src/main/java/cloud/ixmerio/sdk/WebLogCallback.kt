/*
 * Forwards each web log message to the internal logger under a WEB tag.
 */
package cloud.ixmerio.sdk

internal object WebLogCallback : (String) -> Unit {
    override fun invoke(message: String) {
        IxmeRio.logInternal("IxmeRioLogType.WEB", message)
    }
}
