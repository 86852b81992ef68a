package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

/**
 * 네이티브 댓글 입력창이 표시/숨김될 때 전달되는 메시지.
 *
 * @property isShown `true`=표시, `false`=숨김
 */
@Keep
data class IxmeRioShortformMessageOnCommentNativeInputShown(
    val isShown: Boolean,
) : IxmeRioShortformBaseMessage()
