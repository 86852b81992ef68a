/*
 * Message carrying a ShortsId, sent to open the edit page with shorts.
 */
package cloud.ixmerio.sdk.editor.upload

import androidx.annotation.Keep

@Keep
data class ShortsInfo(val shorts: ShortsId): IxmeRioShortformUploaderBaseMessage()
