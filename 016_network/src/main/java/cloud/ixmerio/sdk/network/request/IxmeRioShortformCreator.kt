package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

/**
 * All fields are optional; IxmeRioShortformDetail fills one from the current common user.
 */
@Keep
data class IxmeRioShortformCreator(
    val userId: String? = null,
    val displayUserId: String? = null,
    val userName: String? = null,
    val profileImage: String? = null,
)
