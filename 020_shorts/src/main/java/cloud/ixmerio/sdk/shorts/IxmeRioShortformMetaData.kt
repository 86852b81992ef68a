package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

/**
 * Unlike the messages, this does not extend IxmeRioShortformBaseMessage; shorts may be null.
 */
@Keep
data class IxmeRioShortformMetaData(
    val shorts: IxmeRioShortformData?
)
