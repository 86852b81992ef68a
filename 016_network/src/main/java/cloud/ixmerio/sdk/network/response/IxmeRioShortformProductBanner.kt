package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

/**
 * Any banner field may be missing from the response.
 */
@Keep
data class IxmeRioShortformProductBanner(
    val imageUrl: String?, //배너 이미지 주소
    val scheme: String?, //배너 스킴
    val title: String?, //배너 제목
    val traceId: String?,
    val type: String?
)
