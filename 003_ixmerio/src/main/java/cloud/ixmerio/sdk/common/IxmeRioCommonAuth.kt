package cloud.ixmerio.sdk.common

import android.os.Parcelable
import androidx.annotation.Keep
import kotlin.jvm.JvmField
import kotlinx.parcelize.Parcelize

/**
 * ShopLive에 사용자 유효성 검증을 위한 기본 값을 정의합니다.
 * @param userJWT JWT 값
 * @param guestUid guest uuid 값
 * @param accessKey 액세스 키 값
 * @param adId adid 값
 */
@Keep
@Parcelize
data class IxmeRioCommonAuth(
    @JvmField val userJWT: String? = null,
    @JvmField val guestUid: String? = null,
    @JvmField val accessKey: String? = null,
    @JvmField val adId: String? = null
) : Parcelable
