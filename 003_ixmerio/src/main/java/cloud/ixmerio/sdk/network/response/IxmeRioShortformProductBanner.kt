package cloud.ixmerio.sdk.network.response

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * 상품 배너 정보.
 *
 * @property imageUrl 배너 이미지 URL.
 * @property scheme 딥링크 스키마.
 * @property title 배너 제목 텍스트.
 * @property traceId trace ID.
 * @property type 배너 타입.
 */
@Parcelize
@Keep
data class IxmeRioShortformProductBanner(
    val imageUrl: String?,
    val scheme: String?,
    val title: String?,
    val traceId: String?,
    val type: String?
) : Parcelable
