/*
 * Exception type holding a nullable message and optional cause, annotated @Keep.
 */
package cloud.ixmerio.sdk.common

import androidx.annotation.Keep

@Keep
class IxmeRioCommonError(
    override val message : String?,
    override val cause: Throwable? = null
) : Exception(message)
