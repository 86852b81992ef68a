package cloud.ixmerio.sdk

/**
 * A single shared instance. Every message is logged under the literal tag "IxmeRioLogType.WEB".
 */
internal object IxmeRioPlayerViewModelWebLogCallback:(String) -> Unit {
    override fun invoke(message: String) {
        IxmeRio.logInternal("IxmeRioLogType.WEB",message)

    }
}
