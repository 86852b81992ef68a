package cloud.ixmerio.sdk

import androidx.annotation.Keep

/**
 * 명령 메시지를 전달하는 모델
 *
 * @param command 전달하는 액션명
 * @param payload 전달하는 데이터
 */
@Keep
data class IxmeRioPlayerSendCommandMessage(val command : String?, val payload: String?)
