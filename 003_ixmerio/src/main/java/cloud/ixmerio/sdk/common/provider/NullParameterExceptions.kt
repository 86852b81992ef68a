package cloud.ixmerio.sdk.common.provider

/**
 * The exception the SDK's init-only providers throw from the data methods they don't serve.
 */
internal object NullParameterExceptions {
    fun parameterIsNull(value: Any?, name: String): NullPointerException =
        NullPointerException("This provider serves no data: parameter $name = $value")
}
