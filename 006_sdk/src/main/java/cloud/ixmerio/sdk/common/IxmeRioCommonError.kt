package cloud.ixmerio.sdk.common

import androidx.annotation.Keep

@Keep
class IxmeRioCommonError(
    @IxmeRioCommonErrorCode val code : Int,
    override val message: String?,
    override val cause  : Throwable?    = null
) : Exception(message){
    /**
     * Takes code and message from the data object; cause stays optional.
     */
    constructor(
        data : IxmeRioCommonErrorData,
        cause: Throwable? = null
    ) : this(
        data.code,
        data.message,
        cause
    )

    // From the 1.4.3 IxmeRioCommonError (message and cause, no code): its network callbacks build errors this way
    constructor(
        message: String?,
        cause: Throwable? = null
    ) : this(
        IxmeRioCommonErrorCode.UNEXPECTED_ERROR,
        message,
        cause
    )
}
