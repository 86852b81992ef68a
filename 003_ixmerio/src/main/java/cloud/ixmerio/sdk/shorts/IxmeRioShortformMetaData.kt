package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

/**
 * Unlike the message classes, this does not extend IxmeRioShortformBaseMessage; shorts may be
 * null.
 */
@Keep
internal data class IxmeRioShortformMetaData(
    val shorts: IxmeRioShortformData?
)
