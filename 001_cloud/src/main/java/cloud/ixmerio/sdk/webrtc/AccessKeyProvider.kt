package cloud.ixmerio.sdk.webrtc

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData

internal object AccessKeyProvider: NonNullProvider<String> {
    /**
     * Throws NOT_INITIALIZED_ACCESS_KEY when IxmeRioCommon has no access key set yet.
     */
    override fun invoke(): String = IxmeRioCommon.getAccessKey()
        ?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY)
}
