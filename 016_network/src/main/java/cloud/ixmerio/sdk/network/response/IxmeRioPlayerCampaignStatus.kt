package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Status of a live campaign; the page reports it by the same names.
 */
@Keep
enum class IxmeRioPlayerCampaignStatus {
    @SerializedName("READY")
    READY,

    @SerializedName("ONAIR")
    ONAIR,
}
