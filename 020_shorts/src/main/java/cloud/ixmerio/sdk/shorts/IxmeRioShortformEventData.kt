package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

/**
 * A data class representing an event for a IxmeRio short-form video.
 *
 * @param name The type of event.
 */
@Keep
data class IxmeRioShortformEventData(
    val name: IxmeRioShortformEvent?
)
