package cloud.ixmerio.sdk

import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorCode

/**
 * Player errors handed to [IxmeRioHandler.onError] in its code/message form. The code is the
 * matching [IxmeRioCommonErrorCode] as text, e.g. "9001".
 */
@Keep
enum class IxmeRioError(val code: String, val message: String) {
    REQUIRED_SHARE_URL(IxmeRioCommonErrorCode.NOT_INITIALIZED_SHARE_URL.toString(), "The share url is not set."),
    // the legacy VideoView player: no picture-in-picture (OS too old, or not allowed for a preview launch)
    UNSUPPORTED_OS_PIP_MODE(IxmeRioCommonErrorCode.UNSUPPORTED_OS_PIP_MODE.toString(), "Picture-in-picture mode is not supported on this OS."),
    REQUIRED_PIP_MODE(IxmeRioCommonErrorCode.UNSUPPORTED_OS_PIP_MODE.toString(), "Picture-in-picture mode must be allowed to play a preview.")
}
