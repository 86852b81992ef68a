/*
 * One short-form card: source and clips are required, while card type, video id and screenshot URL
 * may be null.
 */
package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformCard(
    val cardType: String?,
    val source: String,
    val videoId: String?,
    val specifiedScreenshotUrl: String?,
    val clips: List<IxmeRioClip>,
)
