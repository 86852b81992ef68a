/*
 * Message whose shorts field receives a shortform item that Gson parses from web events.
 */
package cloud.ixmerio.sdk.editor.upload

import androidx.annotation.Keep

import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

@Keep
data class ShortsDetailInfo(val shorts: IxmeRioShortformData): IxmeRioShortformUploaderBaseMessage()
