package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

/**
 * Both the shorts payload and the URL may be null, so check before sharing.
 */
@Keep
data class IxmeRioShortformShareWrappingData(
    /**
     * 공유 시 넘어가는 SHORTS 데이터
     */
    val shorts: IxmeRioShortformData?,

    /**
     * 공유 URL
     */
    val url: String?
)
