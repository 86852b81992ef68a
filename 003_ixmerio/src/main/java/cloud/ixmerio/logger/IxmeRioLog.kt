/*
 * Immutable log entry: identifier, category, timestamp in milliseconds, optional message.
 */
package cloud.ixmerio.logger

import androidx.annotation.Keep

@Keep
data class IxmeRioLog(
    val logId: Int,
    val type: IxmeRioLogType,
    val timeMillis: Long,
    val message: String?
)
