/*
 * Request body for a shortform upload; status defaults to OPENED and startAt to the current epoch
 * milliseconds.
 */
package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

@Keep
internal data class IxmeRioShortformUploadRequest(
    val shorts: IxmeRioShortFormData,
    val shortsStatus: IxmeRioShortformStatus = IxmeRioShortformStatus.OPENED,
    val startAt: Long = System.currentTimeMillis(),
)
