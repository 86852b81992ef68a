package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Conversion state of an uploaded card video; COMPLETE once the converted video can be played.
 */
@Keep
enum class IxmeRioShortformConvertStatus {
    @SerializedName("COMPLETE")
    COMPLETE,
}
