/*
 * Carries a nullable video id and thumbnail URL, and neither has a default.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
internal data class IxmeRioUploadResult(
    val videoId: String?,
    val thumbnailImageUrl: String?
)
