package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

/**
 * 숏폼 미리보기 닫기 버튼 탭 시 전달되는 메시지.
 *
 * @property shorts 닫기 대상이 된 숏폼 데이터
 */
@Keep
data class IxmeRioShortformMessageOnClickShortformPreviewClose(
    val shorts: IxmeRioShortformData?,
) : IxmeRioShortformBaseMessage()
