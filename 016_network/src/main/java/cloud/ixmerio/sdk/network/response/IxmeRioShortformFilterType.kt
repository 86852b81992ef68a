package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Kind of a video edit filter; CGE filters carry a CGE config string as content.
 */
@Keep
enum class IxmeRioShortformFilterType {
    @SerializedName("CGE")
    CGE,
}
