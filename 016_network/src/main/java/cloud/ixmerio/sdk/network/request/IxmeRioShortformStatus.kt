package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Whether an uploaded shortform is shown to viewers (OPENED) or kept hidden (CLOSED).
 */
@Keep
enum class IxmeRioShortformStatus {
    @SerializedName("OPENED")
    OPENED,

    @SerializedName("CLOSED")
    CLOSED,
}
