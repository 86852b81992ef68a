/*
 * Pairs a YouTube event name with its key-value payload; either may be null.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformYoutubeEventData(
    /**
     * YoutubeEvent 이름
     */
    val name: IxmeRioShortformYoutubeEvent?,

    /**
     * YoutubeEvent에 대한 Value
     */
    val values: Map<String, Any>?
)
