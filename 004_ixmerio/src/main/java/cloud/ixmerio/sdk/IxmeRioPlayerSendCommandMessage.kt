/*
 * Internal command message: a nullable command name with a non-null payload map whose values may
 * be null.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep

@Keep
internal data class IxmeRioPlayerSendCommandMessage(
    val command: String?,
    val payload: Map<String,Any?>,
)
