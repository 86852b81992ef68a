package cloud.ixmerio.sdk

import androidx.annotation.Keep

/**
 * 로그인 정보가 변경된 경우 전달하는 모델. [url]만 전달
 */
@Keep
data class IxmeRioPlayerChangeUser(val url : String?)
