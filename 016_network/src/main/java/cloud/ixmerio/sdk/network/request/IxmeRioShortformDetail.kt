package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommon

@Keep
data class IxmeRioShortformDetail(
    val title: String? = null,
    val description: String? = null,
    val tags: List<String>? = null,
    // Defaults to the current common user, if one with a user id is set
    val creator: IxmeRioShortformCreator? = IxmeRioCommon.getUser()?.takeIf { !it.userId.isNullOrEmpty() }?.let {
        // Runs on each construction, so it reflects the user set then; non-String custom values
        // become null.
        IxmeRioShortformCreator(
            userId = it.userId,
            userName = it.userName,
            displayUserId = it.custom?.get("displayUserId") as? String,
            profileImage = it.custom?.get("profileImage") as? String
        )
    }
)
