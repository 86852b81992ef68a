package cloud.ixmerio.sdk

import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorCode

/**
 * Player errors handed to [IxmeRioHandler.onError] in its code/message form. The code is the
 * matching [IxmeRioCommonErrorCode] as text, e.g. "9001".
 */
@Keep
enum class IxmeRioError(val code: String, val message: String) {
    REQUIRED_SHARE_URL(IxmeRioCommonErrorCode.NOT_INITIALIZED_SHARE_URL.toString(), "The share url is not set.")
}
