package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * IxmeRio 쇼츠 초기화 데이터입니다.
 * 
 */
@Keep
data class IxmeRioShortformInitializedData(
    @SerializedName("ak") val accessKey: String?,
    val userJWT: String?,
    val guestUid: String?,
    val adId: String?,
    val utmSource: String? = null,
    val utmMedium: String? = null,
    val utmCampaign: String? = null,
    val utmContent: String? = null,
)
