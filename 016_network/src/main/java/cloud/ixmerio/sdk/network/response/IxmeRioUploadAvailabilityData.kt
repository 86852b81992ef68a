/*
 * Pairs a nullable upload endpoint with a nullable session secret, neither having a default.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
internal data class IxmeRioUploadAvailabilityData(
    val uploadApiEndpoint: String?,
    val sessionSecret: String?
)
