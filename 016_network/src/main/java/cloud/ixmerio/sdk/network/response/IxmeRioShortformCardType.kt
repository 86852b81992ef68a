package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * The player a card needs: the SDK's own video player or a YouTube view. Gson reads the
 * card's playerType by these names.
 */
@Keep
enum class IxmeRioShortformCardType {
    @SerializedName("NORMAL")
    NORMAL,

    @SerializedName("YOUTUBE")
    YOUTUBE,
}
