/*
 * Carries an optional status code and message as an uploader message.
 */
package cloud.ixmerio.sdk.editor.upload

import androidx.annotation.Keep

@Keep
data class ErrorMessage(
    val statusCode: Int?,
    val message: String?
) : IxmeRioShortformUploaderBaseMessage()
